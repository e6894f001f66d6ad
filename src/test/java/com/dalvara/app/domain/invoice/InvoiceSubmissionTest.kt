/*
 * Tests buildInvoiceSubmission. It turns string lines and a payment choice into a BigDecimal total
 * and paid amount, a payment method and account ids, and throws IllegalArgumentException on
 * invalid input. The first test traces the totals and each payment choice. The second test runs
 * one bad input per lambda.
 */
package com.dalvara.app.domain.invoice

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvoiceSubmissionTest {
    private val lines = listOf(
        InvoiceSubmissionLine("p1", "A", "3", "0.412"),
        InvoiceSubmissionLine("p2", "B", "1", "2"),
    )

    /**
     * Every other argument is fixed, so each case varies only the flag, choice, partial amount,
     * cashbox, bank and lines.
     */
    private fun build(
        choice: InvoicePaymentChoice,
        purchase: Boolean = false,
        partial: String = "",
        cashbox: String = "c1",
        bank: String = "",
        items: List<InvoiceSubmissionLine> = lines,
    ) = buildInvoiceSubmission(purchase, "party", "w1", "USD", "2024-01-01", items, choice, partial, cashbox, "op1", bank)

    @Test
    fun totalsAndPaymentFollowTheChoice() {
        val purchase = build(InvoicePaymentChoice.CASH, purchase = true)
        // The lines give 3 × 0.412 + 1 × 2 = 3.236. A purchase is expected at 3.24, while the same
        // lines as a sale keep 3.236.
        assertEquals(3.24, purchase.total.toDouble(), 0.0)
        assertEquals(purchase.total, purchase.paidAmount)
        assertEquals("cash", purchase.paymentMethod)
        assertEquals(3.24, purchase.toJson().getDouble("grandTotal"), 0.0)
        assertEquals(3.236, build(InvoicePaymentChoice.CASH).total.toDouble(), 1e-9)
        val tenths = List(3) { InvoiceSubmissionLine("p$it", "T", "1", "0.1") }
        // Three 0.1 lines must give a paidAmount of exactly 0.3. A Double sum of the same lines
        // would give 0.30000000000000004.
        assertEquals(0.3, build(InvoicePaymentChoice.CASH, items = tenths).toJson().getDouble("paidAmount"), 0.0)
        val halfCent = listOf(InvoiceSubmissionLine("p1", "H", "1", "1.005"))
        // 1.005 on a purchase is expected to round half up to 1.01.
        assertEquals(BigDecimal("1.01"), build(InvoicePaymentChoice.CASH, purchase = true, items = halfCent).total)

        val credit = build(InvoicePaymentChoice.CREDIT, cashbox = "")
        assertEquals(BigDecimal.ZERO, credit.paidAmount)
        assertNull(credit.cashboxId)
        assertNull(credit.paymentMethod)

        assertEquals(BigDecimal("1.5"), build(InvoicePaymentChoice.PARTIAL, partial = "1.5").paidAmount)
        val shamCash = build(InvoicePaymentChoice.SHAM_CASH, bank = "b1")
        assertEquals("b1", shamCash.bankAccountId)
        assertNull(shamCash.cashboxId)
    }

    @Test
    fun invalidLinesAndPaymentsAreRefused() {
        // Each lambda breaks one rule. The partial amounts tried are 3.236, which is the whole
        // unrounded total, then zero, then 1.005.
        listOf(
            { build(InvoicePaymentChoice.CASH, items = listOf(lines[0].copy(quantity = "0"))) },
            { build(InvoicePaymentChoice.CASH, items = listOf(lines[0].copy(unitPrice = "-1"))) },
            { build(InvoicePaymentChoice.CASH, items = listOf(lines[0].copy(productId = ""))) },
            { build(InvoicePaymentChoice.CASH, items = emptyList()) },
            { build(InvoicePaymentChoice.PARTIAL, partial = "3.236") },
            { build(InvoicePaymentChoice.PARTIAL, partial = "0") },
            { build(InvoicePaymentChoice.PARTIAL, partial = "1.005") },
            { build(InvoicePaymentChoice.CASH, cashbox = "") },
            { build(InvoicePaymentChoice.SHAM_CASH) },
        ).forEach { attempt -> assertThrows(IllegalArgumentException::class.java) { attempt() } }
    }
}
