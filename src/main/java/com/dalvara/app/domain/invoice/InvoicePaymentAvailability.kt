/*
 * Enumerates the availability states for paying an invoice.
 */
package com.dalvara.app.domain.invoice

enum class InvoicePaymentAvailability {
    READY,
    LOCAL_UNCONFIRMED,
    AWAITING_APPROVAL,
    QA_READ_ONLY,
    OFFLINE,
    NO_PERMISSION,
    BALANCE_UNAVAILABLE,
    INVALID_BALANCE,
    ALREADY_PAID,
}
