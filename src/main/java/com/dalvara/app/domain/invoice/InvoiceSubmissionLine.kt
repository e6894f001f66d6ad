/*
 * Holds one invoice line's product, description, quantity and unit price, all as strings.
 */
package com.dalvara.app.domain.invoice

data class InvoiceSubmissionLine(
    val productId: String,
    val description: String,
    val quantity: String,
    val unitPrice: String,
)
