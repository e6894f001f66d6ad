/*
 * Names the three classes a payment reply is sorted into.
 */
package com.dalvara.app.domain.invoice

internal enum class InvoicePaymentResponseDisposition {
    CONFIRMED,
    APPROVAL_PENDING,
    NOT_CONFIRMED,
}
