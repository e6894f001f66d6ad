package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.domain.invoice.invoiceWarehouseOption
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class NativeRepository {

    private suspend fun refreshRoasterySnapshot(session: NativeSession): MobilePageResult {
        val snapshot = getForSession(session, "/api/roastery")
        if (!snapshot.successful) return MobilePageResult(snapshot, fromFallback = false, datasetsUpdated = 0)

        val payload = JSONObject(snapshot.body)
        // Order lists are only merged into the snapshot when the user may view manufacturing.
        if ("view" in session.permissions["manufacturing"].orEmpty()) {
            listOf(
                Triple("manufacturing", "/api/production-orders", "productionOrders"),
                Triple("mixing", "/api/mixing-orders", "mixingOrders"),
            ).forEach { (moduleKey, path, field) ->
                if (moduleKey !in session.enabledModules) return@forEach
                val response = getForSession(session, path)
                // One failed order fetch throws and skips the cache write, so a partial snapshot
                // is never stored.
                if (!response.successful) throw ApiException(response.status, errorMessage(response))
                // A response without "orders" stores an empty array.
                payload.put(field, response.json.optJSONArray("orders") ?: JSONArray())
            }
        }
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val now = System.currentTimeMillis()
        // The roastery collection is written as one record, "snapshot", holding the merged
        // payload.
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
            accountPartition = partition,
            collection = "roastery",
            records = listOf(
                CachedRecordEntity(
                    accountPartition = partition,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    collection = "roastery",
                    recordId = "snapshot",
                    payloadJson = payload.toString(),
                    updatedAtEpochMillis = now,
                ),
            ),
        )
        // The failure case returned at the top, so this result always reports 1.
        return MobilePageResult(snapshot, fromFallback = false, datasetsUpdated = if (snapshot.successful) 1 else 0)
    }

    private suspend fun refreshInventoryMovements(session: NativeSession): MobilePageResult {
        val response = getForSession(session, "/api/inventory-movements")
        if (!response.successful) return MobilePageResult(response, fromFallback = false, datasetsUpdated = 0)
        // Without a "movements" array the call returns 502 and leaves the cache untouched.
        val movements = response.json.optJSONArray("movements")
            ?: return MobilePageResult(
                ApiResult(502, JSONObject().put("error", "استجابة حركات المخزون غير صالحة").toString()),
                fromFallback = false,
                datasetsUpdated = 0,
            )
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val now = System.currentTimeMillis()
        val records = buildList {
            for (index in 0 until movements.length()) {
                // Non-object rows and rows with a blank id are dropped, so the count returned can
                // be below the response length.
                val row = movements.optJSONObject(index) ?: continue
                val id = row.optString("id").takeIf { it.isNotBlank() } ?: continue
                add(CachedRecordEntity(partition, session.tenantId, session.userId, "inventory-movements", id, row.toString(), now))
            }
        }
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
            partition,
            "inventory-movements",
            records,
        )
        return MobilePageResult(response, fromFallback = false, datasetsUpdated = records.size)
    }

    suspend fun createPartyOnline(session: NativeSession, entity: String, payload: JSONObject): ApiResult {
        requireQaWriteTenant(session)
        require(entity == "customers" || entity == "suppliers")
        // Reusing the caller's operationId lets a retry send the same operation again.
        val operationId = payload.optString("operationId").ifBlank { UUID.randomUUID().toString() }
        val id = payload.optString("id").ifBlank { UUID.randomUUID().toString() }
        // The body is parsed from a string copy, so the caller's payload keeps no added id or
        // operationId.
        val body = JSONObject(payload.toString())
            .put("id", id)
            .put("operationId", operationId)
        return postForSession(session, "/api/${entity}", body, operationId)
    }

    suspend fun createProductOnline(session: NativeSession, payload: JSONObject): ApiResult {
        requireQaWriteTenant(session)
        val operationId = payload.optString("operationId").ifBlank { UUID.randomUUID().toString() }
        val body = JSONObject(payload.toString())
            .put("id", payload.optString("id").ifBlank { UUID.randomUUID().toString() })
            .put("operationId", operationId)
        return postForSession(session, "/api/products", body, operationId)
    }

    /**
     * One warehouse rejected by invoiceWarehouseOption throws and fails the whole list.
     */
    suspend fun invoiceWarehouses(session: NativeSession): List<Pair<String, String>> = cachedOptions(
        session = session,
        entity = "invoice-warehouses",
        path = "/api/warehouses",
        responseKey = "warehouses",
    ) { item ->
        invoiceWarehouseOption(
            id = item.optString("id"),
            name = item.optString("name").ifBlank { item.optString("nameAr") },
            salesPointName = item.optString("salesPointName").ifBlank { null },
            salesPointType = item.optString("salesPointType").ifBlank { null },
        ) ?: error("استجابة المستودعات تحتوي خيارًا غير صالح")
    }

    /**
     * This reads the server directly, without the cached options.
     */
    suspend fun invoiceWarehousesResponse(session: NativeSession): ApiResult =
        getForSession(session, "/api/warehouses")

    suspend fun invoiceCashboxes(session: NativeSession): List<Triple<String, String, String>> = cachedOptions(
        session = session,
        entity = "payment-cashboxes",
        path = "/api/cashboxes",
        responseKey = "cashboxes",
    ) { item ->
        Triple(item.optString("id"), item.optString("name"), item.optString("currency", "USD"))
    }

    suspend fun invoiceBankAccounts(session: NativeSession): List<Triple<String, String, String>> = cachedOptions(
        session = session,
        entity = "payment-bank-accounts",
        path = "/api/banks",
        responseKey = "bankAccounts",
    ) { item ->
        Triple(item.optString("id"), item.optString("bankName"), item.optString("currency", "USD"))
    }

}
