/*
 * Computes per-currency customer balances from invoice (currency, amount) pairs and typed
 * transactions. Codes are trimmed and upper-cased, so " usd" and "USD" merge.
 */
package com.dalvara.app.domain.invoice

import java.math.BigDecimal

fun customerInvoiceOutstandingByCurrency(
    invoices: List<Pair<String, String>>,
): Map<String, BigDecimal> = invoices
    .mapNotNull { (currencyCode, amount) ->
        val code = currencyCode.trim().uppercase().ifEmpty { return@mapNotNull null }
        // Unparseable, zero and negative invoice amounts are dropped, as are blank currency codes.
        val value = amount.trim().toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
            ?: return@mapNotNull null
        code to value
    }
    .groupBy(keySelector = { it.first }, valueTransform = { it.second })
    .mapValues { (_, values) -> values.fold(BigDecimal.ZERO) { total, value -> total.add(value) } }

fun customerReceivableByCurrency(
    invoices: List<Pair<String, String>>,
    transactions: List<CustomerReceivableTransaction>,
): Map<String, BigDecimal> {
    val result = customerInvoiceOutstandingByCurrency(invoices).toMutableMap()
    // Transaction types that never change the customer receivable.
    val positiveAdvanceEffects = setOf(
        "personal_repayment",
        "personal_payable_payment",
        "personal_receivable_opening",
        "personal_payable_opening",
        "personal_loan",
        "personal_borrowing",
    )
    transactions.forEach { transaction ->
        val code = transaction.currency.trim().uppercase().ifEmpty { return@forEach }
        if (transaction.type in positiveAdvanceEffects) return@forEach
        val amount = transaction.amount.toBigDecimalOrNull() ?: return@forEach
        // Any type other than payment or refund adds its parsed amount unchanged.
        val effect = when (transaction.type) {
            // Only the part not allocated to invoices reduces the balance.
            "payment", "refund" -> {
                val allocated = transaction.invoiceAllocatedAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
                // For example, a payment of 100 with 30 allocated gives -70; an unparseable
                // allocation counts as zero, and over-allocation gives zero, never a positive
                // effect.
                amount.subtract(allocated).max(BigDecimal.ZERO).negate()
            }
            else -> amount
        }
        result[code] = (result[code] ?: BigDecimal.ZERO).add(effect)
    }
    // Currencies whose balance ends at zero or below are left out.
    return result.filterValues { it.signum() > 0 }
}
