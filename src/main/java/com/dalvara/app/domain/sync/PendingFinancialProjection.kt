package com.dalvara.app.domain.sync

import java.math.BigDecimal

/**
 * Local totals of queued financial activity that has not been synchronized yet.
 */
data class PendingFinancialProjection(
    val currency: String,
    val pendingCashReceipts: BigDecimal,
    val unverifiedTransfers: BigDecimal,
    val pendingReceivables: BigDecimal,
    val invoiceCount: Int,
)
