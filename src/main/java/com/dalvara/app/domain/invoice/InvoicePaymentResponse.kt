/*
 * Classifies the server's reply to an invoice payment request and tells whether that class
 * confirms posting.
 */
package com.dalvara.app.domain.invoice

internal fun paymentDispositionConfirmsPosting(
    disposition: InvoicePaymentResponseDisposition,
): Boolean = disposition == InvoicePaymentResponseDisposition.CONFIRMED

internal fun invoicePaymentResponseDisposition(
    entity: String,
    status: Int,
    success: Boolean,
    approvalRequired: Boolean,
    salesPaymentId: String?,
    purchasePaymentId: String?,
): InvoicePaymentResponseDisposition = when {
    // A 202 means pending only when approval is required. Sales replies also need success and a
    // sales payment id, purchase replies need only a purchase payment id, and any other entity is
    // NOT_CONFIRMED.
    status == 202 && approvalRequired -> InvoicePaymentResponseDisposition.APPROVAL_PENDING
    status !in 200..299 -> InvoicePaymentResponseDisposition.NOT_CONFIRMED
    entity == "sales-invoices" && success && !salesPaymentId.isNullOrBlank() ->
        InvoicePaymentResponseDisposition.CONFIRMED
    entity == "purchase-invoices" && !purchasePaymentId.isNullOrBlank() ->
        InvoicePaymentResponseDisposition.CONFIRMED
    else -> InvoicePaymentResponseDisposition.NOT_CONFIRMED
}
