/*
 * Records a payment against an invoice in two steps. The first dialog collects an amount, a method
 * (cash or bank_transfer), a destination limited to the invoice currency, and an optional
 * reference. A second dialog asks for confirmation and then passes a JSON body to onSubmit. All
 * form input is held in remembered state local to this composable, and validity is recomputed on
 * each recomposition from the amount text, the invoice's remainingAmount and whether a destination
 * is selected. The caller supplies isSubmitting, errorMessage and isPendingApproval, which disable
 * parts of the form.
 */
package com.dalvara.app.ui.screens.invoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvara.app.domain.invoice.InvoicePaymentAmountIssue
import com.dalvara.app.domain.invoice.invoicePaymentAmountIssue
import com.dalvara.app.domain.invoice.isValidInvoicePaymentAmount
import com.dalvara.app.domain.invoice.paymentDestinationsForCurrency
import com.dalvara.app.domain.invoice.parseInvoicePaymentAmount
import org.json.JSONObject
import java.util.UUID

@Composable
fun InvoicePaymentDialog(
    invoice: JSONObject,
    cashboxes: List<Triple<String, String, String>>,
    bankAccounts: List<Triple<String, String, String>>,
    currency: String,
    isSubmitting: Boolean,
    errorMessage: String?,
    isPendingApproval: Boolean,
    pendingNote: String?,
    onDismiss: () -> Unit,
    onSubmit: (JSONObject, String) -> Unit,
) {
    // Holds the raw text as typed; it is parsed on every recomposition rather than stored as a
    // number.
    val amount = remember { mutableStateOf("") }
    val reference = remember { mutableStateOf("") }
    // Only "cash" and "bank_transfer" are ever assigned, and the cash-or-bank branches below test
    // only for "cash", so any other value is treated as bank.
    val paymentMethod = remember { mutableStateOf("cash") }
    // The cashbox and bank account selections are kept separately, so switching methods and
    // switching back keeps the earlier choice for each method.
    val cashboxId = remember { mutableStateOf("") }
    val bankAccountId = remember { mutableStateOf("") }
    val destinationMenuExpanded = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    // Generated once while the dialog stays in composition, so every confirmed submit from the
    // same dialog sends the same id in the body and as onSubmit's second argument.
    val operationId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Each triple is used as (id, second label, third label). The id is matched against the
    // selection, and both labels are joined with " · " for display.
    val cashboxDestinations = paymentDestinationsForCurrency(cashboxes, currency)
    val bankDestinations = paymentDestinationsForCurrency(bankAccounts, currency)
    // The active selection follows the method. For example, if cashbox "c1" is chosen and the user
    // switches to bank_transfer while no bank account is set, this becomes "" and hasDestination
    // turns false.
    val selectedDestinationId = if (paymentMethod.value == "cash") cashboxId.value else bankAccountId.value
    val destinations = if (paymentMethod.value == "cash") cashboxDestinations else bankDestinations
    // Only read when the confirmed body is built.
    val decimal = parseInvoicePaymentAmount(amount.value)
    // Both calls receive the same three inputs. canSubmit gates the Continue button, and
    // amountIssue picks which hint is shown. invoice.optString returns "" when remainingAmount is
    // absent.
    val canSubmit = isValidInvoicePaymentAmount(
        amountText = amount.value,
        remainingText = invoice.optString("remainingAmount"),
        hasDestination = selectedDestinationId.isNotBlank(),
    )
    val amountIssue = invoicePaymentAmountIssue(
        amountText = amount.value,
        remainingText = invoice.optString("remainingAmount"),
        hasDestination = selectedDestinationId.isNotBlank(),
    )

    // While isSubmitting is true, both outside dismissal and the cancel button are blocked. The
    // Continue button only opens the confirmation dialog and never submits directly.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        confirmButton = {
            Button(
                onClick = { showConfirm.value = true },
                enabled = canSubmit && !isSubmitting && !isPendingApproval,
            ) { if (isSubmitting) CircularProgressIndicator() else Text(text = "متابعة") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("إلغاء") } },
        title = { Text("تسجيل دفعة · $currency") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Shows remainingAmount exactly as the invoice JSON holds it, the same text that
                // is passed to validation.
                Text(
                    text = "المتبقي حسب الخادم: ${invoice.optString("remainingAmount")} $currency",
                )
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("المبلغ") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Each issue maps to one message. REQUIRED uses the muted onSurfaceVariant colour,
                // the remaining issues use the error colour, and NONE shows nothing.
                when (amountIssue) {
                    InvoicePaymentAmountIssue.NONE -> Unit
                    InvoicePaymentAmountIssue.REQUIRED -> Text(
                        text = "أدخل مبلغ الدفعة",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    InvoicePaymentAmountIssue.INVALID -> Text(
                        text = "أدخل مبلغًا صحيحًا بحد أقصى منزلتين عشريتين",
                        color = MaterialTheme.colorScheme.error,
                    )
                    InvoicePaymentAmountIssue.NOT_POSITIVE -> Text(
                        text = "يجب أن يكون مبلغ الدفعة أكبر من صفر",
                        color = MaterialTheme.colorScheme.error,
                    )
                    InvoicePaymentAmountIssue.EXCEEDS_REMAINING -> Text(
                        text = "المبلغ أكبر من الرصيد المتبقي على الفاتورة",
                        color = MaterialTheme.colorScheme.error,
                    )
                    InvoicePaymentAmountIssue.TOO_PRECISE -> Text(
                        text = "المبلغ يقبل منزلتين عشريتين فقط",
                        color = MaterialTheme.colorScheme.error,
                    )
                    InvoicePaymentAmountIssue.DESTINATION_REQUIRED -> Text(
                        text = "اختر الصندوق أو الحساب البنكي أولًا",
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The method chips are locked while approval is pending. The destination
                    // button below is locked only while submitting.
                    FilterChip(
                        selected = paymentMethod.value == "cash",
                        onClick = { paymentMethod.value = "cash" },
                        label = { Text("نقدي") },
                        enabled = !isPendingApproval,
                    )
                    FilterChip(
                        selected = paymentMethod.value == "bank_transfer",
                        onClick = { paymentMethod.value = "bank_transfer" },
                        label = { Text("تحويل مصرفي") },
                        enabled = !isPendingApproval,
                    )
                }

                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = if (paymentMethod.value == "cash") "الصندوق النقدي" else "الحساب البنكي",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Box(contentAlignment = Alignment.TopStart) {
                        // Looks up the current selection in the currency-filtered list. If the id
                        // is blank or missing from that list, a method-specific placeholder is
                        // shown.
                        val triggerLabel = destinations
                            .firstOrNull { it.first == selectedDestinationId }
                            ?.let { "${it.second} · ${it.third}" }
                            ?: if (paymentMethod.value == "cash") {
                                "اختر صندوقًا بعملة الفاتورة"
                            } else {
                                "اختر حسابًا بنكيًا بعملة الفاتورة"
                            }
                        OutlinedButton(
                            onClick = { destinationMenuExpanded.value = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSubmitting,
                        ) {
                            Text(text = triggerLabel, maxLines = 2)
                        }
                        // The height cap keeps long destination lists scrollable inside the menu.
                        DropdownMenu(
                            expanded = destinationMenuExpanded.value,
                            onDismissRequest = { destinationMenuExpanded.value = false },
                            modifier = Modifier.heightIn(max = 400.dp),
                        ) {
                            // When no destination matches the currency, a single item is shown
                            // whose click does nothing, so the selection stays blank and Continue
                            // stays disabled.
                            if (destinations.isEmpty()) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (paymentMethod.value == "cash") {
                                                "لا يوجد صندوق نشط بهذه العملة والفرع"
                                            } else {
                                                "لا يوجد حساب بنكي نشط بهذه العملة والفرع"
                                            },
                                        )
                                    },
                                    onClick = {},
                                )
                            } else {
                                // Picking an item writes its id into the selection for the current
                                // method only and then closes the menu.
                                destinations.forEach { d ->
                                    DropdownMenuItem(
                                        text = { Text("${d.second} · ${d.third}") },
                                        onClick = {
                                            if (paymentMethod.value == "cash") {
                                                cashboxId.value = d.first
                                            } else {
                                                bankAccountId.value = d.first
                                            }
                                            destinationMenuExpanded.value = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                }

                // Free text. It is trimmed when the body is built, and an empty reference is still
                // sent as "".
                OutlinedTextField(
                    value = reference.value,
                    onValueChange = { reference.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("المرجع (اختياري)") },
                    singleLine = true,
                )
                Text(
                    "سيُحدّث الخادم الدفتر والرصيد بعد قبول العملية. لا تعمل هذه العملية دون اتصال.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The error text comes from the caller and is shown as given, below the form.
                if (errorMessage != null) {
                    Text(errorMessage, color = MaterialTheme.colorScheme.error)
                }
                // Falls back to a fixed notice when the caller gives no pendingNote. Continue and
                // the method chips are disabled in this state.
                if (isPendingApproval) {
                    Text(
                        pendingNote ?: "الدفعة بانتظار موافقة الإدارة ولم تُسجّل بعد.",
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
            }
        },
    )
    // Reached only after Continue was pressed, and Continue is enabled only when canSubmit is true
    // and the dialog is neither submitting nor pending approval.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        val body = JSONObject()
                            .put("amount", decimal!!.toDouble())
                            .put("paymentMethod", paymentMethod.value)
                            .put("reference", reference.value.trim())
                            .put("operationId", operationId.value)
                        if (paymentMethod.value == "cash") {
                            // Only the id matching the chosen method is added, so the body never
                            // carries both cashboxId and bankAccountId.
                            body.put("cashboxId", cashboxId.value)
                        } else {
                            // A bank account id stays in state even after switching to cash, but
                            // it is not sent in that case.
                            body.put("bankAccountId", bankAccountId.value)
                        }
                        showConfirm.value = false
                        onSubmit(body, operationId.value)
                    },
                    enabled = !isSubmitting,
                ) { Text("تأكيد الدفعة") }
            },
            dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text("تراجع") } },
            title = { Text("تأكيد تسجيل الدفعة") },
            text = {
                Text(
                    "سيُسجل الخادم مبلغ ${amount.value} $currency على الفاتورة و" +
                        (if (paymentMethod.value == "cash") "الصندوق" else "الحساب البنكي") +
                        ". تابع فقط إذا تم استلام/تسليم المبلغ فعلًا.",
                )
            },
        )
    }
}
