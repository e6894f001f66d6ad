package com.dalvara.app.data.repository

import android.content.Context
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.sync.NativeSyncScheduler
import com.dalvara.app.domain.sync.OfflineCapability
import com.dalvara.app.domain.sync.OfflineOperationRule
import com.dalvara.app.domain.sync.mayCreateOfflineDraft
import java.util.UUID
import org.json.JSONObject

class NativeRepository(
    private val appContext: Context
) {
    suspend fun updateRecord(
        session: NativeSession,
        entity: String,
        id: String,
        payload: JSONObject,
        operationId: String
    ): ApiResult {
        requireQaWriteTenant(session)
        require(entity in setOf("products", "customers", "suppliers"))
        // The id is limited to 1–80 letters, digits or hyphens, so it can go into the path without
        // escaping.
        require(Regex("[A-Za-z0-9-]{1,80}").matches(id))
        val method = if (entity == "suppliers") "PATCH" else "PUT"
        return requestForSession(
            session,
            method,
            "/api/$entity/$id",
            payload.put("operationId", operationId),
            operationId
        )
    }

    suspend fun detail(
        session: NativeSession,
        entity: String,
        id: String
    ): ApiResult {
        require(entity in setOf("products", "customers", "suppliers", "sales-invoices", "purchase-invoices"))
        require(Regex("[A-Za-z0-9-]{1,80}").matches(id))
        return getForSession(session, "/api/$entity/$id")
    }

    // Returns the id of the queued pending operation.
    suspend fun queueNewPartyDraft(
        session: NativeSession,
        entity: String,
        payload: JSONObject
    ): String {
        requireQaWriteTenant(session)
        require(entity == "customers" || entity == "suppliers") { "Only customer/supplier drafts are allowed offline" }
        val rule = OfflineOperationRule(OfflineCapability.OFFLINE_CREATE, entity, "add")
        // Permission is checked before any row is written, so a refused draft leaves nothing
        // queued.
        if (!mayCreateOfflineDraft(rule, authorizationSnapshot(session), session.tenantId, session.userId)) {
            throw IllegalArgumentException("لا تملك صلاحية إنشاء هذا السجل دون اتصال")
        }
        val now = System.currentTimeMillis()
        val pendingId = UUID.randomUUID().toString()
        val operationId = UUID.randomUUID().toString()
        // The payload is copied through its string form, so the caller's object is never changed;
        // the copy gets a new record id and operationId.
        val body = JSONObject(payload.toString())
            .put("id", UUID.randomUUID().toString())
            .put("operationId", operationId)

        val operationKey = "$entity:add"
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().enqueueDraft(
            PendingOperationEntity(pendingId, partition, session.tenantId, session.userId, session.branchId ?: "", entity, "create", body.getString("id"), operationId, null, null, operationKey, body.toString(), "PENDING", 0, now, now, null, null, null, session.syncGeneration),
            CachedRecordEntity(partition, session.tenantId, session.userId, entity, body.getString("id"), JSONObject(body.toString()).put("_localStatus", "PENDING").toString(), now)
        )
        // Sync is requested only after the draft is stored.
        NativeSyncScheduler.request(appContext, session.tenantId, session.userId, session.branchId)
        return pendingId
    }

    suspend fun queueSalesInvoiceDraft(
        session: NativeSession,
        payload: JSONObject
    ): String {
        return queueSalesInvoiceDraft(session, payload, null)
    }

}
