/*
 * Collects a positive opening-balance amount, a currency and a note for one customer, then passes
 * them to the caller through a two-step review-and-confirm flow. Input is held in remembered
 * Compose state, and the parsed amount is checked again on every recomposition. The first dialog
 * edits the fields. Its confirm button only opens a second dialog, which builds the JSON payload
 * and calls onSubmit. The caller owns isSubmitting and errorMessage, and feeding them back
 * disables the controls and shows progress or a failure.
 */
package com.dalvara.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvara.app.domain.invoice.parseInvoicePaymentAmount
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

@Composable
fun CustomerOpeningBalanceDialog(
    customerName: String,
    baseCurrency: String,
    isSubmitting: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: (JSONObject, String) -> Unit
) {
    // Trimmed and upper-cased with the root locale so that a code such as " usd" compares equal to
    // "USD" regardless of the device language.
    val upperBase = baseCurrency.trim().uppercase(Locale.ROOT)
    // A USD or SYP base offers both of those currencies, and any other base offers only itself, so
    // the menu never lists an unrelated code.
    val supportedCurrencies = remember(baseCurrency) {
        if (upperBase == "USD" || upperBase == "SYP") listOf("USD", "SYP") else listOf(upperBase)
    }
    var amount by remember { mutableStateOf("") }
    // Both branches of supportedCurrencies include upperBase, so this starts at the normalized
    // base code and is reset whenever baseCurrency changes.
    var currency by remember(baseCurrency) {
        mutableStateOf(if (supportedCurrencies.contains(upperBase)) upperBase else supportedCurrencies.firstOrNull() ?: "USD")
    }
    var notes by remember { mutableStateOf("دين سابق قبل استخدام النظام") }
    // Created once while the dialog stays in composition, so every submit from this dialog,
    // including a retry after errorMessage appears, carries the same id.
    val operationId = remember { UUID.randomUUID().toString() }
    var currencyMenuExpanded by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }

    // Re-parsed on each recomposition, so the error flag and button enablement track the text as
    // it is typed.
    val amountDecimal = parseInvoicePaymentAmount(amount)
    // The amount must parse, be strictly positive and have at most two decimal places. "12.5"
    // (scale 1) passes, "0" fails on signum and "0.001" (scale 3) fails. A negative scale is
    // clamped to 0 before the comparison.
    val valid = amountDecimal != null &&
        amountDecimal.signum() > 0 &&
        amountDecimal.scale().coerceAtLeast(0) <= 2

    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("رصيد افتتاحي") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(customerName, style = MaterialTheme.typography.titleSmall)
                Text(
                    "هذا رصيد افتتاحي على صاحب المحل قبل استخدام النظام. " +
                        "لا ينشئ فاتورة بيع ولا يسجل قبضًا نقديًا؛ بعد تأكيد الخادم يظهر " +
                        "ضمن ذمم العميل ويُرحّل مقابل رصيد رأس المال الافتتاحي.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The error state shows only when the field is non-blank and invalid, so an empty
                // field opening the dialog is not marked red.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = { Text("مبلغ الإضافة على رصيد العميل") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    isError = amount.isNotBlank() && !valid
                )
                Box {
                    OutlinedButton(
                        onClick = { currencyMenuExpanded = true },
                        enabled = !isSubmitting,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("العملة: $currency")
                    }
                    DropdownMenu(
                        expanded = currencyMenuExpanded,
                        onDismissRequest = { currencyMenuExpanded = false }
                    ) {
                        supportedCurrencies.forEach { code ->
                            DropdownMenuItem(
                                text = { Text(code) },
                                onClick = {
                                    currency = code
                                    currencyMenuExpanded = false
                                }
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it.take(500) },
                    label = { Text("ملاحظة") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    minLines = 2,
                    maxLines = 4
                )
                Text(
                    "يتطلب التسجيل اتصالًا بالإنترنت وصلاحية تعديل العميل. لا تُحفظ حركة محلية عند انقطاع الشبكة.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Failure text from the caller is shown only when it is non-null.
                errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { showConfirm = true },
                enabled = valid && !isSubmitting
            ) {
                // The spinner replaces the label while the caller reports isSubmitting.
                if (isSubmitting) CircularProgressIndicator() else Text("مراجعة تسجيل الدين")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("إلغاء") }
        }
    )

    // This second dialog is the only place that calls onSubmit, so every submission passes through
    // this explicit review step.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("تأكيد الرصيد الافتتاحي") },
            text = {
                Text(
                    "سيضيف الخادم مبلغ ${amountDecimal?.toPlainString().orEmpty()} $currency " +
                        "إلى ذمم $customerName، دون إنشاء فاتورة أو تغيير النقد أو المخزون."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val amt = amountDecimal ?: return@Button
                        showConfirm = false
                        onSubmit(
                            JSONObject()
                                .put("amount", amt.toPlainString())
                                .put("currency", currency)
                                .put("notes", notes.trim())
                                .put("operationId", operationId),
                            operationId
                        )
                    },
                    enabled = valid && !isSubmitting
                ) {
                    // The same id is passed as the second argument so the caller can track the
                    // request outside the JSON.
                    if (isSubmitting) CircularProgressIndicator() else Text("تسجيل لدى الخادم")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }, enabled = !isSubmitting) { Text("إلغاء") }
            }
        )
    }
}
