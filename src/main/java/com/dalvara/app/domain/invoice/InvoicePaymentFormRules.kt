/*
 * Checks the payment form for an amount paid against a remaining balance, and decides whether
 * payment can be offered at all. Every numeric check first normalizes its text with
 * parseInvoicePaymentAmount, so Arabic-Indic digits compare like ASCII ones.
 * invoicePaymentAmountIssue reports the first rule that fails, and isValidInvoicePaymentAmount
 * reduces that to a boolean.
 */
package com.dalvara.app.domain.invoice

import java.math.BigDecimal

// Maps Arabic-Indic and Eastern Arabic-Indic digits to ASCII, the Arabic decimal separator to '.',
// and drops thousands separators and spaces before parsing.
internal fun parseInvoicePaymentAmount(value: String): BigDecimal? =
    buildString(value.length) {
        // Each character is mapped on its own, so '١٬٢٣٤٫٥' becomes '1234.5'. An ASCII comma is
        // kept and makes the result null, and blank input also gives null.
        value.trim().forEach { character ->
            when (character) {
                in '\u0660'..'\u0669' -> append('0' + (character - '\u0660'))
                in '\u06F0'..'\u06F9' -> append('0' + (character - '\u06F0'))
                '\u066B' -> append('.')
                '\u066C', ' ', '\u00A0' -> Unit
                else -> append(character)
            }
        }
    }.toBigDecimalOrNull()

/**
 * The currency match ignores case and surrounding spaces, so 'usd ' matches 'USD'; the input order
 * is kept.
 */
internal fun paymentDestinationsForCurrency(
    destinations: List<Triple<String, String, String>>,
    currency: String,
): List<Triple<String, String, String>> =
    destinations.filter { destination -> destination.third.trim().equals(currency.trim(), ignoreCase = true) }

internal fun isValidInvoicePaymentAmount(
    amountText: String,
    remainingText: String,
    hasDestination: Boolean,
): Boolean = invoicePaymentAmountIssue(amountText, remainingText, hasDestination) == InvoicePaymentAmountIssue.NONE

internal fun invoicePaymentAmountIssue(
    amountText: String,
    remainingText: String,
    hasDestination: Boolean,
): InvoicePaymentAmountIssue {
    if (amountText.isBlank()) return InvoicePaymentAmountIssue.REQUIRED
    val amount = parseInvoicePaymentAmount(amountText) ?: return InvoicePaymentAmountIssue.INVALID
    val remaining = parseInvoicePaymentAmount(remainingText) ?: return InvoicePaymentAmountIssue.INVALID
    // Only the first failure is reported. An amount of 0.001 against 10 yields TOO_PRECISE, while
    // 1.500 has a stripped scale of 1 and passes.
    return when {
        amount.signum() <= 0 -> InvoicePaymentAmountIssue.NOT_POSITIVE
        amount > remaining -> InvoicePaymentAmountIssue.EXCEEDS_REMAINING
        amount.stripTrailingZeros().scale() > 2 -> InvoicePaymentAmountIssue.TOO_PRECISE
        !hasDestination -> InvoicePaymentAmountIssue.DESTINATION_REQUIRED
        else -> InvoicePaymentAmountIssue.NONE
    }
}

internal fun invoicePaymentAvailability(
    serverConfirmed: Boolean,
    approvalPending: Boolean,
    writesEnabled: Boolean,
    online: Boolean,
    hasPermission: Boolean,
    remainingAmount: String,
): InvoicePaymentAvailability = when {
    // The gates run in a fixed order, so an unconfirmed invoice reports LOCAL_UNCONFIRMED even
    // when offline. The balance is parsed only after every gate passes: zero gives ALREADY_PAID
    // and a negative balance gives INVALID_BALANCE.
    !serverConfirmed -> InvoicePaymentAvailability.LOCAL_UNCONFIRMED
    approvalPending -> InvoicePaymentAvailability.AWAITING_APPROVAL
    !writesEnabled -> InvoicePaymentAvailability.QA_READ_ONLY
    !online -> InvoicePaymentAvailability.OFFLINE
    !hasPermission -> InvoicePaymentAvailability.NO_PERMISSION
    else -> when (val remaining = parseInvoicePaymentAmount(remainingAmount)) {
        null -> InvoicePaymentAvailability.BALANCE_UNAVAILABLE
        else -> when (remaining.signum()) {
            1 -> InvoicePaymentAvailability.READY
            0 -> InvoicePaymentAvailability.ALREADY_PAID
            else -> InvoicePaymentAvailability.INVALID_BALANCE
        }
    }
}
