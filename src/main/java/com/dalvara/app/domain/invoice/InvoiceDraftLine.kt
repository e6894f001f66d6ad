/*
 * Both values stay raw strings; invoiceDraftTotal counts unparseable ones as zero.
 */
package com.dalvara.app.domain.invoice

data class InvoiceDraftLine(val quantity: String, val unitPrice: String)
