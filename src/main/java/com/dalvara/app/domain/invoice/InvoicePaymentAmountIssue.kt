/*
 * Possible results of checking an entered invoice payment amount.
 */
package com.dalvara.app.domain.invoice

enum class InvoicePaymentAmountIssue {
    NONE,
    REQUIRED,
    INVALID,
    NOT_POSITIVE,
    EXCEEDS_REMAINING,
    TOO_PRECISE,
    DESTINATION_REQUIRED,
}
