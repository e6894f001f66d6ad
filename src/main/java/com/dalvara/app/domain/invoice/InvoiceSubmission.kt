/*
 * Validates invoice input and turns it into a request body. buildInvoiceSubmission parses each
 * line, totals quantity times price, and derives the paid amount from the payment choice. It keeps
 * only the cashbox or bank account that the payment uses. toJson then writes the body, and
 * invoiceDraftCanBeSaved separately gates saving on connectivity.
 */
package com.dalvara.app.domain.invoice

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

data class InvoiceSubmission(
    val purchase: Boolean,
    val partyId: String,
    val warehouseId: String,
    val currency: String,
    val date: String,
    val lines: List<InvoiceSubmissionLine>,
    val total: BigDecimal,
    val paidAmount: BigDecimal,
    val cashboxId: String?,
    val bankAccountId: String?,
    val paymentMethod: String?,
    val operationId: String,
) {
    /**
     * The party goes under supplierId for purchases and under customerId otherwise, and optional
     * payment fields are written only when non-null. Line quantity and unitPrice are parsed again
     * with BigDecimal, which throws on non-numeric text.
     */
    fun toJson(): JSONObject = JSONObject()
        .put(if (purchase) "supplierId" else "customerId", partyId)
        .put("warehouseId", warehouseId)
        .put("currency", currency)
        .put("grandTotal", total.toDouble())
        .put("paidAmount", paidAmount.toDouble())
        .put("date", date)
        .put("operationId", operationId)
        .also { body ->
            paymentMethod?.let { body.put("paymentMethod", it) }
            cashboxId?.let { body.put("cashboxId", it) }
            bankAccountId?.let { body.put("bankAccountId", it) }
        }
        .put("lines", JSONArray().also { array ->
            lines.forEach { line ->
                array.put(JSONObject()
                    .put("productId", line.productId)
                    .put("description", line.description)
                    .put("quantity", BigDecimal(line.quantity).toDouble())
                    .put("unitPrice", BigDecimal(line.unitPrice).toDouble()))
            }
        })
}

/**
 * Saving is always allowed online. Offline, only sales drafts not marked onlineOnly can be saved.
 */
fun invoiceDraftCanBeSaved(purchase: Boolean, online: Boolean, onlineOnly: Boolean = false): Boolean =
    online || (!purchase && !onlineOnly)

fun buildInvoiceSubmission(
    purchase: Boolean,
    partyId: String,
    warehouseId: String,
    currency: String,
    date: String,
    lines: List<InvoiceSubmissionLine>,
    paymentChoice: InvoicePaymentChoice,
    partialAmount: String,
    cashboxId: String,
    operationId: String,
    bankAccountId: String = "",
): InvoiceSubmission {
    // A blank id, a currency other than USD or SYP, or an empty line list throws before any line
    // is parsed.
    require(partyId.isNotBlank() && warehouseId.isNotBlank() && operationId.isNotBlank())
    require(currency in setOf("USD", "SYP"))

    require(lines.isNotEmpty())
    val priced = lines.map { line ->
        val quantity = line.quantity.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
            ?: throw IllegalArgumentException("أدخل كمية صحيحة لكل صنف")
        val unitPrice = line.unitPrice.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }
            ?: throw IllegalArgumentException("أدخل سعرًا صحيحًا لكل صنف")
        if (line.productId.isBlank()) throw IllegalArgumentException("اختر صنفًا لكل بند")
        Triple(line, quantity, unitPrice)
    }
    val total = priced.sumOf { (_, quantity, price) -> quantity * price }
    // Only purchase totals are rounded to two places. For example, 3 × 1.335 = 4.005 becomes 4.01
    // for a purchase but stays 4.005 for a sale, which CASH then pays in full.
    val totalAmount = if (purchase) total.setScale(2, RoundingMode.HALF_UP) else total
    val paid = when (paymentChoice) {
        InvoicePaymentChoice.CREDIT -> BigDecimal.ZERO
        InvoicePaymentChoice.CASH, InvoicePaymentChoice.SHAM_CASH -> totalAmount
        InvoicePaymentChoice.PARTIAL -> {
            val value = partialAmount.toBigDecimalOrNull()
            // Unlike the form rule, trailing zeros count here, so 5.000 is rejected. A negative
            // scale counts as zero, so 1E+3 passes the scale check.
            if (value == null || value <= BigDecimal.ZERO || value >= totalAmount || value.scale().coerceAtLeast(0) > 2) {
                throw IllegalArgumentException("أدخل دفعة جزئية أكبر من صفر وأقل من الإجمالي وبحد أقصى منزلتين")
            }
            value
        }
    }

    val shamCash = paymentChoice == InvoicePaymentChoice.SHAM_CASH
    // ShamCash needs a bank account even when the total is zero. A cashbox is needed only when a
    // positive amount is paid by cash or partial payment.
    if (shamCash && bankAccountId.isBlank()) throw IllegalArgumentException("اختر حساب شام كاش المهيأ للشركة")
    if (paid.signum() > 0 && !shamCash && cashboxId.isBlank()) throw IllegalArgumentException("اختر صندوقًا بعملة الفاتورة")
    // Lines carry the parsed values as plain strings, so '1e2' is sent as '100'. When nothing is
    // paid, as with CREDIT, cashboxId, bankAccountId and paymentMethod are all null.
    return InvoiceSubmission(
        purchase = purchase,
        partyId = partyId,
        warehouseId = warehouseId,
        currency = currency,
        date = date,
        lines = priced.map { (line, quantity, price) -> line.copy(quantity = quantity.toPlainString(), unitPrice = price.toPlainString()) },
        total = totalAmount,
        paidAmount = paid,
        cashboxId = cashboxId.takeIf { paid.signum() > 0 && !shamCash },
        bankAccountId = bankAccountId.takeIf { paid.signum() > 0 && shamCash },
        paymentMethod = if (paid.signum() > 0) {
            if (shamCash) "sham_cash" else "cash"
        } else {
            null
        },
        operationId = operationId,
    )
}
