package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.domain.sync.provisionalInvoiceReference
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

class NativeRepository {

    // Builds a preview from a local draft invoice, using cached customers, warehouses, company context and products.
    suspend fun localSalesInvoicePreview(session: NativeSession, record: CachedRecordEntity): JSONObject {
        // Only a sales invoice owned by the session's tenant and user is accepted; anything else
        // throws IllegalArgumentException.
        require(record.entityType == "sales-invoices" && record.tenantId == session.tenantId && record.userId == session.userId)
        val payload = JSONObject(record.payloadJson)
        // A payload that already holds an "invoice" object is treated as a finished preview and
        // returned unchanged.
        if (payload.optJSONObject("invoice") != null) return payload
        // Records the server has confirmed are rejected, so a preview is only built from a local
        // draft.
        if (payload.optBoolean("_serverConfirmed")) throw IllegalArgumentException("هذه ليست مسودة محلية")
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val operation = dao.unresolvedOperationForLocalEntity(partition, record.recordId)
        // The reference comes from the pending operation's idempotency key if there is one, then
        // from a non-blank stored invoiceNumber, and last from the record id.
        val reference = operation?.idempotencyKey?.let(::provisionalInvoiceReference)
            ?: payload.optString("invoiceNumber").takeIf(String::isNotBlank)
            ?: provisionalInvoiceReference(record.recordId)
        val invoice = JSONObject()
            .put("id", record.recordId)
            .put("invoiceNumber", reference)
            .put("companyId", session.tenantId)
            .put("customerId", payload.optString("customerId"))
            .put("warehouseId", payload.optString("warehouseId"))
            .put("currency", payload.optString("currency"))
            .put("date", payload.optString("date"))
            .put("grandTotal", payload.optString("grandTotal"))
            .put("paidAmount", payload.optString("paidAmount", "0"))
            .put("paymentMethod", payload.optString("paymentMethod"))
            .put("cashboxId", payload.optString("cashboxId"))
            .put("bankAccountId", payload.optString("bankAccountId"))
            .put("exchangeRate", payload.optString("exchangeRate"))
            .put("salespersonName", session.name)
            .put("notes", payload.optString("notes"))
            .put(
                "remainingAmount",
                payload.optString("remainingAmount").ifBlank {
                    // Missing or unparseable amounts count as zero, and the result never goes
                    // below zero: grandTotal "100" with paidAmount "120" gives "0".
                    val total = payload.optString("grandTotal").toBigDecimalOrNull() ?: BigDecimal.ZERO
                    val paid = payload.optString("paidAmount").toBigDecimalOrNull() ?: BigDecimal.ZERO
                    (total - paid).max(BigDecimal.ZERO).toPlainString()
                }
            )
            .put("status", "local_pending")
            .put("_serverConfirmed", false)
        // If the customer is not cached or its JSON fails to parse, a placeholder with only
        // fullName is used.
        val customer = dao.recordsSnapshot(partition, "customers").find { it.recordId == payload.optString("customerId") }
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject().put("fullName", "عميل محلي بانتظار المزامنة")
        val warehouse = dao.recordsSnapshot(partition, "invoice-warehouses").find { it.recordId == payload.optString("warehouseId") }
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject()
        val context = dao.recordsSnapshot(partition, "session-context").firstOrNull()
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject()
        val company = JSONObject()
            .put("companyName", context.optString("companyName", session.companyName))
        // Blank values are left out rather than written as empty strings.
        listOf("commercialName", "logo", "address", "city", "phone", "taxNumber").forEach { key ->
            val value = context.optString(key)
            if (value.isNotBlank()) company.put(key, value)
        }
        val companyEmail = context.optString("companyEmail")
        // The value is read from "companyEmail" but written under "email".
        if (companyEmail.isNotBlank()) company.put("email", companyEmail)
        val products = dao.recordsSnapshot(partition, "products").associateBy { it.recordId }
        val sourceLines = payload.optJSONArray("lines") ?: JSONArray()
        val lines = JSONArray()
        for (index in 0 until sourceLines.length()) {
            // Entries in "lines" that are not JSON objects are skipped.
            val line = sourceLines.optJSONObject(index) ?: continue
            val product = products[line.optString("productId")]
                ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            val quantity = line.optString("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO
            val unitPrice = line.optString("unitPrice").toBigDecimalOrNull() ?: BigDecimal.ZERO
            lines.put(
                JSONObject()
                    .put("productName", line.optString("description").ifBlank { product?.optString("name").orEmpty() })
                    .put("unit", product?.optString("unit").orEmpty())
                    .put("quantity", quantity.toPlainString())
                    .put("unitPrice", unitPrice.toPlainString())
                    .put("totalAmount", (quantity * unitPrice).toPlainString())
            )
        }
        return JSONObject()
            .put("invoice", invoice)
            .put("company", company)
            .put("customer", customer)
            .put("warehouse", warehouse)
            .put("lines", lines)
            .put("_serverConfirmed", false)
    }

    suspend fun unresolvedOperationCount(session: NativeSession): Int {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        return databaseFor(session.tenantId, session.userId, session.branchId)
            .mobileDao()
            .unresolvedOperationCount(partition)
    }

    suspend fun archiveConflict(session: NativeSession, localOperationId: String) {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        databaseFor(session.tenantId, session.userId, session.branchId)
            .mobileDao()
            .archiveConflict(localOperationId, partition, System.currentTimeMillis())
    }

    companion object
}
