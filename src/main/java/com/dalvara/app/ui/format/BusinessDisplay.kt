/*
 * Pure helpers that turn raw API values (ISO dates, document numbers, decimal amounts, status
 * codes) into display text; each returns its input unchanged when it cannot parse it.
 */
package com.dalvara.app.ui.format

import java.text.NumberFormat
import java.util.Locale

fun businessDetailKey(available: Set<String>): String? {
    // Fixed priority order, so {"customer", "product"} yields "product"; returns null when none of
    // the four keys is present.
    return listOf("invoice", "product", "customer", "supplier").firstOrNull { key -> key in available }
}

fun businessDateLabel(value: String): String {
    // Only a leading YYYY-MM-DD, optionally followed by a T time part, is accepted and rewritten
    // as DD/MM/YYYY with the time dropped; any other shape is returned as-is.
    val match = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:T.*)?${'$'}""").matchEntire(value) ?: return value
    val (year, month, day) = match.destructured
    return "$day/$month/$year"
}

fun invoiceDocumentNumber(value: String): String {
    // Only the trailing digits are used, parsed as a number to drop leading zeros and then padded
    // to at least four: "INV-000012" becomes "0012", "INV-123456" stays "123456".
    val numericSuffix = Regex("""(\d+)${'$'}""").find(value)?.groupValues?.get(1) ?: return value
    val normalized = numericSuffix.toBigIntegerOrNull() ?: return value
    return normalized.toString().padStart(4, '0')
}

fun amountLabel(value: String, currency: String = "", locale: Locale = Locale.getDefault()): String {
    val amount = value.toBigDecimalOrNull() ?: return value
    // Always exactly two fraction digits with the locale's grouping, e.g. "1234.5" in a US locale
    // gives "1,234.50".
    val formatted = NumberFormat.getNumberInstance(locale).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(amount)
    return if (currency.isBlank()) formatted else "$formatted $currency"
}

fun invoiceStatusLabel(value: String): String {
    // Lowercased with Locale.ROOT so matching does not depend on the device language; unknown
    // codes pass through unchanged.
    return when (value.lowercase(Locale.ROOT)) {
        "paid" -> "مسددة"
        "partial", "partially_paid" -> "مسددة جزئيًا"
        "unpaid", "pending" -> "غير مسددة"
        "canceled", "cancelled" -> "ملغاة"
        "draft" -> "مسودة"
        "posted", "completed", "confirmed" -> "معتمدة"
        else -> value
    }
}
