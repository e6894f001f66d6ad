package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult
import java.io.IOException
import org.json.JSONObject

class NativeRepository {
    companion object

    // Loads options from the server and refreshes the local cache; on network failure falls back to the cached copy.
    private suspend fun <T> cachedOptions(
        session: NativeSession,
        entity: String,
        path: String,
        responseKey: String,
        mapper: (JSONObject) -> T,
    ): List<T> {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        return try {
            val response = getForSession(session, path)
            if (!response.successful) {
                throw ApiException(response.status, errorMessage(response))
            }
            val rows = response.json.optJSONArray(responseKey) ?: throw IllegalStateException("Invalid $responseKey response")
            val records = buildList(rows.length()) {
                for (index in 0 until rows.length()) {
                    val row = rows.optJSONObject(index) ?: continue
                    val id = row.optString("id").takeIf(String::isNotBlank) ?: continue
                    add(
                        CachedRecordEntity(
                            accountPartition = partition,
                            tenantId = session.tenantId,
                            userId = session.userId,
                            recordType = entity,
                            recordId = id,
                            payloadJson = row.toString(),
                            updatedAtLocal = System.currentTimeMillis(),
                        ),
                    )
                }
            }
            // The stored collection holds only the rows kept above. Non-object rows and rows with
            // a blank id are skipped and therefore dropped from the cache.
            dao.replaceCollection(partition, entity, records)
            // Mapping the stored payload, not the raw row, gives the online and offline paths the
            // same JSON input.
            records.map { mapper(JSONObject(it.payloadJson)) }
        } catch (cause: IOException) {
            val cached = dao.recordsSnapshot(partition, entity)
            // With nothing cached, the original network error is rethrown instead of returning an
            // empty list, so callers can tell "offline with no data" from "no options".
            if (cached.isEmpty()) throw cause
            cached.map { mapper(JSONObject(it.payloadJson)) }
        }
    }

    // Stores a confirmed invoice locally, enriched with the cached customer or supplier name.
    suspend fun cacheConfirmedInvoice(
        session: NativeSession,
        entity: String,
        invoice: JSONObject,
    ) {
        require(entity == "sales-invoices" || entity == "purchase-invoices")
        val invoiceId = invoice.optString("id").takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("Confirmed invoice response did not include an id")
        val partnerEntity = if (entity == "sales-invoices") "customers" else "suppliers"
        val partnerIdField = if (entity == "sales-invoices") "customerId" else "supplierId"
        val partnerId = invoice.optString(partnerIdField)
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val database = databaseFor(session.tenantId, session.userId, session.branchId)
        val dao = database.mobileDao()
        // A partner missing from the cache, or an unreadable payload, leaves the name empty rather
        // than failing the save.
        val partnerName = dao.recordsSnapshot(partition, partnerEntity)
            .firstOrNull { it.recordId == partnerId }
            ?.let { runCatching { JSONObject(it.payloadJson).optString("fullName") }.getOrDefault("") }
            .orEmpty()
        // Copies the invoice so the caller's object is not modified.
        val enriched = JSONObject(invoice.toString()).apply {
            if (entity == "sales-invoices") put("customerName", partnerName) else put("supplierName", partnerName)
        }
        // Appends, unlike replaceCollection, so other cached invoices of this type are kept.
        dao.appendRecords(
            listOf(
                CachedRecordEntity(
                    accountPartition = partition,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    recordType = entity,
                    recordId = invoiceId,
                    payloadJson = enriched.toString(),
                    updatedAtLocal = System.currentTimeMillis(),
                ),
            ),
        )
    }

    suspend fun submitRoasteryOrder(session: NativeSession, mixing: Boolean, payload: JSONObject, operationId: String): ApiResult {
        // The tenant check runs before any request is sent.
        requireQaWriteTenant(session)
        return postForSession(session, if (mixing) "/api/mixing-orders" else "/api/production-orders", payload, operationId)
    }

    suspend fun submitInvoice(session: NativeSession, entity: String, payload: JSONObject, operationId: String): ApiResult {
        requireQaWriteTenant(session)
        // entity is interpolated into the path and is limited to these two values.
        require(entity == "sales-invoices" || entity == "purchase-invoices")
        // The body's operationId must equal the one passed to postForSession, so the two cannot
        // disagree.
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/$entity", payload, operationId)
    }

    suspend fun recordInvoicePayment(
        session: NativeSession,
        entity: String,
        invoiceId: String,
        payload: JSONObject,
        operationId: String,
    ): ApiResult {
        requireQaWriteTenant(session)
        require(entity == "sales-invoices" || entity == "purchase-invoices")
        // invoiceId goes into the URL path. Letters, digits and hyphens, 1 to 80 characters, keep
        // slashes or query characters from changing the route.
        require(invoiceId.matches(Regex("[A-Za-z0-9-]{1,80}")))
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/$entity/$invoiceId/payment", payload, operationId)
    }

    suspend fun recordCustomerDebtPayment(
        session: NativeSession,
        customerId: String,
        payload: JSONObject,
        operationId: String,
    ): ApiResult {
        requireQaWriteTenant(session)
        require(customerId.matches(Regex("[A-Za-z0-9-]{1,80}")))
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/customers/$customerId/debt-payment", payload, operationId)
    }

    suspend fun recordCustomerOpeningBalance(
        session: NativeSession,
        customerId: String,
        payload: JSONObject,
        operationId: String,
    ): ApiResult {
        requireQaWriteTenant(session)
        require(customerId.matches(Regex("[A-Za-z0-9-]{1,80}")))
        require(payload.optString("operationId") == operationId)
        return postForSession(session, "/api/customers/$customerId/opening-balance", payload, operationId)
    }

    suspend fun paymentCashboxes(session: NativeSession): ApiResult = getForSession(session, "/api/cashboxes")

    suspend fun paymentBankAccounts(session: NativeSession): ApiResult = getForSession(session, "/api/banks")
}
