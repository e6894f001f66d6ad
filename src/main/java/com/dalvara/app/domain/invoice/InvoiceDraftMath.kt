/*
 * Sums quantity times unit price over the draft lines, counting unparseable values as zero.
 * Formatting rounds half up to two places, so 2.345 shows as 2.35.
 */
package com.dalvara.app.domain.invoice

import java.math.BigDecimal
import java.math.RoundingMode

fun invoiceDraftTotal(lines: List<InvoiceDraftLine>): BigDecimal = lines.fold(BigDecimal.ZERO) { total, line ->
    total + ((line.quantity.toBigDecimalOrNull() ?: BigDecimal.ZERO) * (line.unitPrice.toBigDecimalOrNull() ?: BigDecimal.ZERO))
}

fun formatInvoiceDraftTotal(value: BigDecimal): String =
    value.setScale(2, RoundingMode.HALF_UP).toPlainString()
