/*
 * Shows a dialog for collecting a payment against a customer's outstanding balance and builds the
 * JSON request body for it. Invoice rows and debt transactions are read once from the customer
 * envelope and turned into two per-currency balance maps. Those maps decide which cashboxes can be
 * offered and the upper limit for the amount field. The chosen cashbox fixes the currency, and the
 * amount is checked against that currency's receivable. Submitting goes through a second
 * confirmation dialog, except while an approval is pending, when the main button resends the same
 * body straight to onSubmit.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dalvara.app.domain.invoice.customerInvoiceOutstandingByCurrency
import com.dalvara.app.domain.invoice.customerReceivableByCurrency
import com.dalvara.app.domain.invoice.CustomerReceivableTransaction
import com.dalvara.app.domain.invoice.InvoicePaymentAmountIssue
import com.dalvara.app.domain.invoice.invoicePaymentAmountIssue
import com.dalvara.app.domain.invoice.parseInvoicePaymentAmount

import java.math.BigDecimal
import java.util.UUID

import org.json.JSONObject

/**
 * The cashbox triples are used as (id, display name, currency). The caller owns the submitting,
 * error and approval state and passes it in, and the dialog reports dismissal and the request body
 * through the two callbacks.
 */
@Composable
fun CustomerDebtPaymentDialog(
    customerEnvelope: JSONObject,
    cashboxes: List<Triple<String, String, String>>,
    submitting: Boolean,
    errorMessage: String?,
    approvalPending: Boolean,
    approvalMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: (JSONObject, String) -> Unit,
) {
    // The pair holds invoice outstanding by currency first and total receivable by currency
    // second. It is keyed on the envelope, so the JSON is parsed again only when a different
    // envelope object arrives, not on every keystroke.
    val balancesByCurrency = remember(customerEnvelope) {
        val invoices = customerEnvelope.optJSONArray("invoices")
        val outstandingRows = buildList {
            // A missing "invoices" array gives a length of 0, so the loop is skipped, and entries
            // that are not objects are skipped by the continue.
            for (i in 0 until (invoices?.length() ?: 0)) {
                val invoice = invoices?.optJSONObject(i) ?: continue
                add(
                    invoice.optString("currency") to
                        invoice.optString("remainingAmount"),
                )
            }
        }
        // Each debt row becomes a receivable transaction. A row with no "invoiceAllocatedAmount"
        // key gets "0", while missing currency, type or amount fields become empty strings.
        val debtRows = customerEnvelope.optJSONArray("debtTransactions")
        val debtTransactions = buildList {
            for (i in 0 until (debtRows?.length() ?: 0)) {
                val row = debtRows?.optJSONObject(i) ?: continue
                add(
                    CustomerReceivableTransaction(
                        currency = row.optString("currency"),
                        type = row.optString("type"),
                        amount = row.optString("amount"),
                        invoiceAllocatedAmount = row.optString("invoiceAllocatedAmount", "0"),
                    ),
                )
            }
        }
        // The invoice rows feed both maps, and only the receivable map also takes the debt
        // transactions, so the two totals can differ for a currency.
        customerInvoiceOutstandingByCurrency(outstandingRows) to
            customerReceivableByCurrency(outstandingRows, debtTransactions)
    }
    // A cashbox is offered only if its currency, trimmed and upper-cased, is a key of the
    // receivable map. For example, " usd " matches a "USD" key, and a cashbox in a currency with
    // no receivable is hidden.
    val availableCashboxes = cashboxes.filter {
        it.third.trim().uppercase() in balancesByCurrency.second
    }
    var amount by remember { mutableStateOf("") }
    // The key is the filtered list, which compares by contents, so the selection falls back to the
    // first cashbox only when the set of offered cashboxes really changes. If no cashbox is
    // offered, the id is an empty string.
    var cashboxId by remember(availableCashboxes) {
        mutableStateOf(availableCashboxes.firstOrNull()?.first.orEmpty())
    }
    var menuExpanded by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // A new id is generated whenever the amount or cashbox changes. Sending the same amount and
    // cashbox again therefore reuses the same id, while any edit produces a new one.
    var operationId by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // The box is null when nothing valid is selected. In that case the currency is empty,
    // maxAmount is empty, and the validator reports that a destination is required.
    val box = availableCashboxes.firstOrNull { it.first == cashboxId }
    val selectedCurrency = box?.third?.trim()?.uppercase().orEmpty()
    val maxAmount = balancesByCurrency.second[selectedCurrency]?.toPlainString().orEmpty()
    val openInvoicesOutstanding = balancesByCurrency.first[selectedCurrency] ?: BigDecimal.ZERO
    val receivable = balancesByCurrency.second[selectedCurrency] ?: BigDecimal.ZERO
    // This is the part of the receivable not covered by open invoices, floored at zero. For
    // example, a receivable of 150 with 100 on invoices gives 50, and a receivable of 80 with 100
    // on invoices gives 0 rather than -30.
    val unlinkedOpeningReceivable = receivable.subtract(openInvoicesOutstanding).max(BigDecimal.ZERO)
    // The validator gets the raw text, the plain-string limit and whether a cashbox is chosen.
    // Only NONE enables submission.
    val issue = invoicePaymentAmountIssue(amount, maxAmount, box != null)
    val canSubmit = issue == InvoicePaymentAmountIssue.NONE
    // Counts invoices in the selected currency whose remaining amount parses to a value above
    // zero. Invoices with unparseable, zero or negative remaining amounts are left out.
    val outstandingInvoiceCount = customerEnvelope.optJSONArray("invoices")?.let { invoices ->
        (0 until invoices.length()).count { index ->
            val invoice = invoices.optJSONObject(index) ?: return@count false
            val remaining = invoice.optString("remainingAmount").toBigDecimalOrNull() ?: return@count false
            remaining.signum() > 0 &&
                invoice.optString("currency").trim().uppercase() == selectedCurrency
        }
    } ?: 0

    // Tapping outside or pressing back closes the dialog only when no request is in flight.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("تحصيل مديونية عميل") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(customerEnvelope.optJSONObject("customer")?.optString("fullName").orEmpty())
                // With no usable cashbox, an empty receivable map means there is nothing to
                // collect. Otherwise a balance exists but no cashbox matches its currency.
                if (availableCashboxes.isEmpty()) {
                    Text(
                        if (balancesByCurrency.second.isEmpty()) {
                            "لا يوجد رصيد مستحق للتحصيل لهذا العميل."
                        } else {
                            "لا يوجد صندوق نشط بعملة الفواتير المستحقة. أضف/فعّل صندوقًا بالعملة نفسها ثم أعد المحاولة."
                        },
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    // The summary splits the selected currency's receivable into open-invoice
                    // outstanding with its invoice count, plus the unlinked earlier debt computed
                    // above.
                    Text(
                        "المستحق بعملة $selectedCurrency: $maxAmount · " +
                            "فواتير مفتوحة: ${openInvoicesOutstanding.toPlainString()} " +
                            "($outstandingInvoiceCount) · دين سابق: " +
                            "${unlinkedOpeningReceivable.toPlainString()}",
                    )
                    OutlinedTextField(
                        value = amount,
                        onValueChange = {
                            if (!approvalPending) {
                                // Edits are ignored while approval is pending, which keeps the
                                // amount and operation id fixed for the request awaiting approval.
                                amount = it
                                operationId = UUID.randomUUID().toString()
                            }
                        },
                        label = { Text("مبلغ التحصيل · $selectedCurrency") },
                        singleLine = true,
                        enabled = !submitting && !approvalPending,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    // The hint follows the current issue on every recomposition. REQUIRED uses a
                    // muted color because an empty field is the starting state, not a mistake.
                    when (issue) {
                        InvoicePaymentAmountIssue.NONE -> Unit
                        InvoicePaymentAmountIssue.REQUIRED -> Text(
                            "أدخل مبلغ التحصيل",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        InvoicePaymentAmountIssue.INVALID -> Text(
                            "أدخل مبلغًا صحيحًا",
                            color = MaterialTheme.colorScheme.error,
                        )
                        InvoicePaymentAmountIssue.NOT_POSITIVE -> Text(
                            "يجب أن يكون المبلغ أكبر من صفر",
                            color = MaterialTheme.colorScheme.error,
                        )
                        InvoicePaymentAmountIssue.EXCEEDS_REMAINING -> Text(
                            "المبلغ أكبر من إجمالي المستحق للعميل بهذه العملة",
                            color = MaterialTheme.colorScheme.error,
                        )
                        InvoicePaymentAmountIssue.TOO_PRECISE -> Text(
                            "المبلغ يقبل منزلتين عشريتين فقط",
                            color = MaterialTheme.colorScheme.error,
                        )
                        InvoicePaymentAmountIssue.DESTINATION_REQUIRED -> Text(
                            "اختر صندوق القبض أولًا",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Column {
                        Text("صندوق القبض", style = MaterialTheme.typography.labelMedium)
                        Box(contentAlignment = Alignment.TopStart) {
                            OutlinedButton(
                                onClick = { menuExpanded = true },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !submitting && !approvalPending,
                            ) {
                                // The button label shows the selected cashbox's name and currency,
                                // or a prompt to pick one.
                                Text(box?.let { "${it.second} · ${it.third}" } ?: "اختر صندوقًا بعملة الدين")
                            }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                            ) {
                                // Picking a cashbox clears the amount, because the limit depends
                                // on the cashbox's currency, and it starts a new operation id.
                                availableCashboxes.forEach { candidate ->
                                    DropdownMenuItem(
                                        text = { Text("${candidate.second} · ${candidate.third}") },
                                        onClick = {
                                            cashboxId = candidate.first
                                            amount = ""
                                            operationId = UUID.randomUUID().toString()
                                            menuExpanded = false
                                        },
                                        enabled = !submitting && !approvalPending,
                                    )
                                }
                            }
                        }
                    }
                    Text(
                        "سيخصص الخادم التحصيل أولًا لأقدم الفواتير المفتوحة بهذه العملة، " +
                            "ثم لأي دين سابق مسجل غير مرتبط بفاتورة. سيحدّث الرصيد والصندوق والقيود معًا؛ " +
                            "التحصيل يتطلب اتصالًا بالإنترنت.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (errorMessage != null) {
                    Text(
                        errorMessage,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The caller's approval message is shown if given, otherwise a default saying the
                // balance has not changed yet.
                if (approvalPending) {
                    Text(
                        approvalMessage ?: "طلب التحصيل بانتظار اعتماد الإدارة؛ لم يتغير الرصيد بعد.",
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (approvalPending) {
                        // While approval is pending, the button skips the confirmation and resends
                        // the same amount, cashbox and operation id. If the amount cannot be
                        // parsed, the tap does nothing.
                        val money = parseInvoicePaymentAmount(amount) ?: return@Button
                        val body = JSONObject()
                            .put("amount", money.toPlainString())
                            .put("cashboxId", cashboxId)
                            .put("operationId", operationId)
                        onSubmit(body, operationId)
                    } else {
                        // In the normal flow, the tap only opens the confirmation dialog. The
                        // request is built there.
                        showConfirm = true
                    }
                },
                enabled = canSubmit && !submitting && availableCashboxes.isNotEmpty(),
            ) {
                // The spinner replaces the label while a request is in flight, and the button
                // stays disabled.
                if (submitting) CircularProgressIndicator() else {
                    Text(if (approvalPending) "تحقق من اعتماد الإدارة" else "متابعة للتحصيل")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) { Text("إلغاء") }
        },
    )

    // The confirmation shows the amount exactly as typed, along with the currency and the cashbox
    // name, before anything is sent.
    if (showConfirm) {
        // The confirmation closes itself before calling onSubmit, so the main dialog shows the
        // progress, error or approval state from then on. If the amount cannot be parsed, the
        // confirmation stays open and nothing is sent.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("تسجيل استلام فعلي للكاش") },
            text = {
                Text(
                    "تأكد أنك استلمت فعليًا مبلغ $amount " +
                        "$selectedCurrency في صندوق ${box?.second.orEmpty()}. " +
                        "سيُسجله الخادم على أقدم الفواتير ثم على رصيد الدين السابق المفتوح.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val money = parseInvoicePaymentAmount(amount) ?: return@Button
                        val body = JSONObject()
                            .put("amount", money.toPlainString())
                            .put("cashboxId", cashboxId)
                            .put("operationId", operationId)
                        showConfirm = false
                        onSubmit(body, operationId)
                    },
                    enabled = !submitting,
                ) { Text("تأكيد الاستلام الفعلي") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("رجوع") }
            },
        )
    }
}
