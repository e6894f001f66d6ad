/*
 * Builds per-currency totals for unsynced sales. Each qualifying sale becomes a one-invoice row,
 * the rows are grouped by currency and summed field by field, and the result is sorted by currency
 * code.
 */
package com.dalvara.app.domain.sync

import java.math.BigDecimal

/**
 * Sums the pending sales per currency.
 * Sales with an unsupported currency or an invalid or negative total are skipped;
 * an invalid or negative paid amount counts as zero.
 */
fun pendingSalesProjection(operations: List<PendingSaleDraft>): List<PendingFinancialProjection> {
    val supportedCurrencies = setOf("USD", "SYP", "EUR", "TRY", "SAR", "AED", "JOD", "KWD", "GBP")
    // Only sales in one of the five listed statuses are counted; any other status excludes the
    // sale.
    return operations.asSequence()
        .filter { it.status in setOf("PENDING", "SYNCING", "FAILED", "REQUIRES_REVIEW", "REQUIRES_AUTH") }
        .mapNotNull { sale ->
            runCatching {
                // Inside runCatching, an exception while building a row drops that sale instead of
                // failing the whole projection.
                val currency = sale.currency.takeIf(supportedCurrencies::contains) ?: return@mapNotNull null
                val total = sale.total.toBigDecimalOrNull() ?: return@mapNotNull null
                if (total.signum() < 0) return@mapNotNull null
                val paid = sale.paid.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }
                    ?: BigDecimal.ZERO
                // A cash sale with total 100 and paid 30 gives 30 cash and 70 receivable; paid 120
                // gives 0 receivable; methods other than cash or sham_cash add only total minus
                // paid to receivables.
                PendingFinancialProjection(
                    currency = currency,
                    pendingCashReceipts = if (sale.method == "cash") paid else BigDecimal.ZERO,
                    unverifiedTransfers = if (sale.method == "sham_cash") paid else BigDecimal.ZERO,
                    // A sham_cash payment leaves the full total receivable.
                    pendingReceivables = if (sale.method == "sham_cash") total else total.subtract(paid).max(BigDecimal.ZERO),
                    invoiceCount = 1
                )
            }.getOrNull()
        }
        .groupBy { it.currency }
        .map { (currency, rows) ->
            PendingFinancialProjection(
                currency = currency,
                pendingCashReceipts = rows.fold(BigDecimal.ZERO) { acc, row -> acc + row.pendingCashReceipts },
                unverifiedTransfers = rows.fold(BigDecimal.ZERO) { acc, row -> acc + row.unverifiedTransfers },
                pendingReceivables = rows.fold(BigDecimal.ZERO) { acc, row -> acc + row.pendingReceivables },
                invoiceCount = rows.sumOf { it.invoiceCount }
            )
        }
        .sortedBy { it.currency }
}
