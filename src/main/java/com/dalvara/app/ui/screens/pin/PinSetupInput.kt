/*
 * Immutable PIN and confirmation pair: update sanitizes one field into a copy, and matches checks
 * both.
 */
package com.dalvara.app.ui.screens.pin

data class PinSetupInput(
    val pin: String = "",
    val confirmation: String = "",
) {
    fun update(confirming: Boolean, value: String): PinSetupInput {
        // Keeps only digits, then the first four, so "12a345" becomes "1234".
        val digits = value.filter(Char::isDigit).take(4)
        return if (confirming) copy(confirmation = digits) else copy(pin = digits)
    }

    /**
     * A PIN shorter than four digits never matches, even if the confirmation is equal.
     */
    fun matches(): Boolean = pin.length == 4 && pin == confirmation
}
