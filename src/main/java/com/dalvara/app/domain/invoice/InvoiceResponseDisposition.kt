/*
 * Classifies an invoice reply. A 202 with approvalRequired is pending, a 200 or 201 without it and
 * with a non-blank id is confirmed, and anything else, such as 204, is invalid.
 */
package com.dalvara.app.domain.invoice

internal enum class InvoiceResponseDisposition { CONFIRMED, PENDING_APPROVAL, INVALID }

internal fun invoiceResponseDisposition(
    status: Int,
    invoiceId: String?,
    approvalRequired: Boolean,
): InvoiceResponseDisposition = when {
    status == 202 && approvalRequired -> InvoiceResponseDisposition.PENDING_APPROVAL
    status in 200..201 && !approvalRequired && !invoiceId.isNullOrBlank() -> InvoiceResponseDisposition.CONFIRMED
    else -> InvoiceResponseDisposition.INVALID
}
