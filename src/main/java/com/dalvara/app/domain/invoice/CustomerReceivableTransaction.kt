/*
 * Amounts stay strings; the receivable calculation parses them and skips any amount it cannot
 * parse.
 */
package com.dalvara.app.domain.invoice

data class CustomerReceivableTransaction(
    val currency: String,
    val type: String,
    val amount: String,
    val invoiceAllocatedAmount: String = "0",
)
