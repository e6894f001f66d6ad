package com.dalvara.app.domain.invoice

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

data class InvoiceSubmission(
    val purchase: Boolean,
    val partyId: String,
    val warehouseId: String,
    val currency: String,
    val date: String,
    val lines: List<InvoiceSubmissionLine>,
    val total: BigDecimal,
    val paidAmount: BigDecimal,
    val cashboxId: String?,
    val bankAccountId: String?,
    val paymentMethod: String?,
    val operationId: String,
) {
    /**
     * Amounts are sent as doubles, so BigDecimal digits beyond double precision are lost. The
     * party key is supplierId or customerId, depending on purchase.
     */
    fun toJson(): JSONObject = JSONObject()
        .put(if (purchase) "supplierId" else "customerId", partyId)
        .put("warehouseId", warehouseId)
        .put("currency", currency)
        .put("grandTotal", total.toDouble())
        .put("paidAmount", paidAmount.toDouble())
        .put("date", date)
        .put("operationId", operationId)
        .also { body ->
            paymentMethod?.let { body.put("paymentMethod", it) }
            // A null id is left out of the body rather than sent as JSON null.
            cashboxId?.let { body.put("cashboxId", it) }
            bankAccountId?.let { body.put("bankAccountId", it) }
        }
        .put("lines", JSONArray().also { array ->
            lines.forEach { line ->
                array.put(JSONObject()
                    .put("productId", line.productId)
                    .put("description", line.description)
                    .put("quantity", BigDecimal(line.quantity).toDouble())
                    .put("unitPrice", BigDecimal(line.unitPrice).toDouble()))
            }
        })
}
