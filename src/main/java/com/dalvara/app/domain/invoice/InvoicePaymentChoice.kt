/*
 * Lists the payment choices an invoice submission can be settled with.
 */
package com.dalvara.app.domain.invoice

enum class InvoicePaymentChoice { CREDIT, CASH, PARTIAL, SHAM_CASH }
