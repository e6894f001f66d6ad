package com.dalvara.app.data.repository

import android.content.Context
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.sync.NativeSyncScheduler
import com.dalvara.app.domain.sync.OfflineCapability
import com.dalvara.app.domain.sync.OfflineOperationRule
import com.dalvara.app.domain.sync.mayCreateOfflineDraft
import com.dalvara.app.domain.sync.mayQueueVehicleSale
import com.dalvara.app.domain.sync.projectedVehicleStock
import com.dalvara.app.domain.sync.provisionalInvoiceReference
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID

class NativeRepository(private val appContext: Context) {
    companion object {
        /**
         * 24 h × 60 min × 60 s × 1,000 ms = 86,400,000 ms.
         */
        private const val ACCOUNT_SCOPED_TTL_MS = 24L * 60L * 60L * 1_000L
    }

    /**
     * Queues a sales invoice for offline sync and returns its local invoice id. Vehicle sales are
     * additionally checked against a fresh vehicle stock snapshot.
     */
    suspend fun queueSalesInvoiceDraft(
        session: NativeSession,
        payload: JSONObject,
        distributionPointId: String?,
    ): String {
        requireQaWriteTenant(session)
        val localOperationId = payload.optString("operationId")
        if (localOperationId.isBlank()) throw OfflineDraftException("معرّف العملية مفقود")
        val externalShamCash = payload.optString("paymentMethod") == "sham_cash"
        // A Sham Cash payment must name a destination account before anything is saved.
        if (externalShamCash) {
            if (payload.optString("bankAccountId").isBlank()) {
                throw OfflineDraftException(
                    "اختر حساب التحويل المهيأ للشركة؛ لم نحفظ دفعة دون وجهة معتمدة",
                )
            }
        }
        val rule = OfflineOperationRule(
            capability = OfflineCapability.OFFLINE_QUEUEABLE,
            module = "sales",
            action = "add",
            resource = null,
            allowed = true,
        )
        val snapshot = authorizationSnapshot(session)
        if (!mayCreateOfflineDraft(rule, snapshot, session.tenantId, session.userId)) {
            throw OfflineDraftException("تعذر التحقق من صلاحية البيع المحفوظة؛ اتصل بالإنترنت وأعد المحاولة")
        }
        val now = System.currentTimeMillis()
        // Cannot throw here, because the blank check above guarantees the key is present.
        val clientOperationId = payload.getString("operationId")
        val localInvoiceId = "local-invoice-${UUID.randomUUID()}"
        val accountPartition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // The payload is copied through its JSON text, so the customerId rewrite below changes
        // only the copy.
        val draft = JSONObject(payload.toString())
        val warehouseId = draft.optString("warehouseId")
        val storedStock: List<CachedRecordEntity>
        // Without a distribution point there is no freshness filter and no stock or line
        // validation. The warehouse product cache falls back to the generic "products" list when
        // empty.
        if (distributionPointId == null) {
            // Without a vehicle distribution point the cached product list is used as-is.
            storedStock = dao.recordsSnapshot(accountPartition, ProductQuery(warehouseId = warehouseId).cacheKey())
                .ifEmpty { dao.recordsSnapshot(accountPartition, "products") }
        } else {
            val hasVehicleDistributionPoint = dao.recordsSnapshot(accountPartition, "sales-points").any { record ->
                val age = now - record.syncedAtEpochMs
                if (record.tenantId != session.tenantId || record.userId != session.userId ||
                    age !in 0L..ACCOUNT_SCOPED_TTL_MS
                ) return@any false
                // An unreadable cached point is treated as a non-match, not an error.
                val point = runCatching { JSONObject(record.payloadJson) }.getOrNull()
                    ?: return@any false
                // A point counts only if explicitly authorized for this user. A missing isActive
                // flag is treated as active.
                record.recordId == distributionPointId &&
                    point.optBoolean("isActive", true) &&
                    point.optString("pointType") == "vehicle" &&
                    point.optString("warehouseId") == warehouseId &&
                    point.optBoolean("authorizedForCurrentUser", false)
            }
            // The authorization snapshot is read again for the vehicle check.
            val snapshot2 = authorizationSnapshot(session)
            if (!mayQueueVehicleSale(
                    snapshot = snapshot2,
                    tenantId = session.tenantId,
                    userId = session.userId,
                    warehouseId = warehouseId,
                    strictWorkspaceScopeResolved = session.mobileWorkspaceScopeResolved,
                    accessibleWarehouseIds = session.mobileWorkspaceAccessibleWarehouseIds,
                    hasActiveVehicleDistributionPoint = hasVehicleDistributionPoint,
                    evaluatedAtEpochMs = now,
                )
            ) {
                throw OfflineDraftException("تعذر التحقق من صلاحية المسار والمستودع المحفوظة؛ اتصل بالإنترنت وأعد المزامنة")
            }
            // The vehicle warehouse must be cached for this same tenant and user, and be no older
            // than the TTL.
            val warehouseRecord = dao.recordsSnapshot(accountPartition, "invoice-warehouses")
                .firstOrNull { it.recordId == warehouseId && it.tenantId == session.tenantId && it.userId == session.userId }
                ?: throw OfflineDraftException("مستودع المركبة غير موجود في بيانات الفرع المحفوظة")
            val warehouseAge = now - warehouseRecord.syncedAtEpochMs
            if (warehouseAge !in 0L..ACCOUNT_SCOPED_TTL_MS) {
                throw OfflineDraftException("بيانات مستودع المركبة قديمة؛ اتصل بالإنترنت قبل تسجيل البيع")
            }
            val stockQuery = ProductQuery(warehouseId = warehouseId)
            storedStock = dao.recordsSnapshot(accountPartition, stockQuery.cacheKey())
                .filter { record ->
                    val age = now - record.syncedAtEpochMs
                    record.tenantId == session.tenantId && record.userId == session.userId &&
                        age in 0L..ACCOUNT_SCOPED_TTL_MS
                }
            // An empty fresh snapshot blocks the sale rather than letting every line fail as
            // unknown.
            if (storedStock.isEmpty()) {
                throw OfflineDraftException("لم تُحفظ لقطة حديثة لمخزون المركبة؛ اتصل بالإنترنت")
            }
            val productVersions = storedStock.associateBy { it.recordId }
            // Sales-invoice creates still in the queue become reservations, so
            // projectedVehicleStock can lower the recorded balance by drafts saved since that
            // snapshot.
            val pendingReservations = dao.operationsSnapshot(accountPartition)
                .asSequence()
                .filter { it.entityType == "sales-invoices" && it.operationType == "create" }
                .mapNotNull { operation -> operation.vehicleSaleReservationFrom() }
                .toList()
            val lines = draft.optJSONArray("lines")
                ?: throw OfflineDraftException("أضف صنفًا واحدًا على الأقل")
            // Lines for the same product are summed before the stock check, so two lines of 2 and
            // 3 units are checked once as 5 against the projected balance.
            val groupedQuantities = LinkedHashMap<String, BigDecimal>()
            for (index in 0 until lines.length()) {
                val line = lines.optJSONObject(index)
                    ?: throw OfflineDraftException("بيانات أحد الأصناف غير صالحة")
                val productId = line.optString("productId")
                val quantity = line.optString("quantity").toBigDecimalOrNull()
                    ?: throw OfflineDraftException("كمية أحد الأصناف غير صالحة")
                // Zero and negative quantities are rejected along with blank product ids.
                if (productId.isBlank() || quantity.signum() <= 0) {
                    throw OfflineDraftException("أدخل صنفًا وكمية موجبة لكل بند")
                }
                groupedQuantities[productId] = (groupedQuantities[productId]
                    ?: BigDecimal.ZERO).add(quantity)
            }
            groupedQuantities.forEach { (productId, quantity) ->
                val product = productVersions[productId]
                    ?: throw OfflineDraftException("أحد الأصناف غير موجود في لقطة مخزون المركبة")
                val productJson = runCatching { JSONObject(product.payloadJson) }.getOrNull()
                    ?: throw OfflineDraftException("تعذر قراءة لقطة مخزون الصنف")
                val baseAvailable = productJson.optString("warehouseStock").toBigDecimalOrNull()
                    ?: throw OfflineDraftException("رصيد الصنف غير صالح؛ اتصل بالإنترنت")
                val projectedAvailable = projectedVehicleStock(
                    recordedStock = baseAvailable,
                    snapshotSyncedAtEpochMs = product.syncedAtEpochMs,
                    warehouseId = warehouseId,
                    productId = productId,
                    existingReservations = pendingReservations,
                )
                // Only a quantity strictly above the projected balance is rejected; selling
                // exactly the remaining stock is allowed.
                if (quantity > projectedAvailable) {
                    throw OfflineDraftException(
                        "الكمية تتجاوز الرصيد التقديري المتاح للمركبة (${projectedAvailable.stripTrailingZeros().toPlainString()})؛ يتحقق الخادم مجددًا عند المزامنة",
                    )
                }
            }
        }
        var dependsOnOperationId: String? = null
        val localCustomerId = draft.optString("customerId")
        if (localCustomerId.isNotBlank()) {
            // A local customer id that still has an unresolved create operation is rewritten to
            // the server id once SYNCED, or made a dependency while PENDING or SYNCING. Any other
            // status is rejected. Without such an operation the id is kept as given.
            val pendingCustomer = dao.unresolvedOperationForLocalEntity(accountPartition, localCustomerId)
            if (pendingCustomer != null) {
                if (pendingCustomer.entityType != "customers" || pendingCustomer.operationType != "create") {
                    throw OfflineDraftException("مرجع العميل المحلي غير صالح")
                }
                when (pendingCustomer.status) {
                    "SYNCED" -> {
                        val customerServerId = pendingCustomer.serverEntityId
                        if (customerServerId.isNullOrBlank()) {
                            throw OfflineDraftException("لم يُحفظ معرّف العميل المؤكد")
                        }
                        draft.put("customerId", customerServerId)
                    }
                    "PENDING", "SYNCING" -> dependsOnOperationId = pendingCustomer.localOperationId
                    else -> throw OfflineDraftException("تعذر استخدام العميل المحلي؛ راجع حالة مزامنته أولًا")
                }
            }
        }
        val currency = draft.optString("currency")
        val grandTotal = draft.optString("grandTotal").toBigDecimalOrNull()
            ?: throw OfflineDraftException("إجمالي الفاتورة غير صالح")
        // A missing or unparseable paid amount counts as nothing paid.
        val paidAmount = draft.optString("paidAmount").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val customerRecord = dao.recordsSnapshot(accountPartition, "customers")
            .firstOrNull { it.recordId == draft.optString("customerId") }
        val customer = customerRecord?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
        val warehouse = dao.recordsSnapshot(accountPartition, "invoice-warehouses")
            .firstOrNull { it.recordId == warehouseId }
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
        // Only the first cached session-context record is used; an empty object stands in when
        // none is readable.
        val companySnapshot = dao.recordsSnapshot(accountPartition, "session-context")
            .firstOrNull()
            ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            ?: JSONObject()
        val productRecords = storedStock.associateBy { it.recordId }
        // The lines are read again here, because the vehicle path's validation does not run for
        // other sales. A line that is not an object is skipped, and a missing quantity or price
        // becomes zero.
        val lineItems = draft.optJSONArray("lines") ?: JSONArray()
        val lineSnapshots = JSONArray()
        for (index in 0 until lineItems.length()) {
            val line = lineItems.optJSONObject(index) ?: continue
            val product = productRecords[line.optString("productId")]
                ?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
            val quantity = line.optString("quantity").toBigDecimalOrNull() ?: BigDecimal.ZERO
            val unitPrice = line.optString("unitPrice").toBigDecimalOrNull() ?: BigDecimal.ZERO
            lineSnapshots.put(
                JSONObject()
                    .put(
                        "productName",
                        line.optString("description").ifBlank { product?.optString("name").orEmpty() },
                    )
                    .put("unit", product?.optString("unit").orEmpty())
                    .put("quantity", quantity.toPlainString())
                    .put("unitPrice", unitPrice.toPlainString())
                    .put("totalAmount", quantity.multiply(unitPrice).toPlainString()),
            )
        }
        val invoice = JSONObject()
            .put("id", localInvoiceId)
            .put("invoiceNumber", provisionalInvoiceReference(clientOperationId))
            .put("companyId", session.tenantId)
            .put("customerId", draft.optString("customerId"))
            .put("warehouseId", draft.optString("warehouseId"))
            .put("currency", currency)
            .put("date", draft.optString("date"))
            .put("grandTotal", grandTotal.toPlainString())
            .put("paidAmount", paidAmount.toPlainString())
            .put("paymentMethod", draft.optString("paymentMethod"))
            .put("cashboxId", draft.optString("cashboxId"))
            .put("bankAccountId", draft.optString("bankAccountId"))
            .put("exchangeRate", draft.optString("exchangeRate"))
            .put("salespersonName", session.name)
            .put("notes", draft.optString("notes"))
            .put("remainingAmount", grandTotal.subtract(paidAmount).max(BigDecimal.ZERO).toPlainString())
            .put("status", "local_pending")
            .put("_serverConfirmed", false)
        val detail = JSONObject()
            .put("id", localInvoiceId)
            .put("invoice", invoice)
            .put(
                "company",
                JSONObject().apply {
                    // The session's company name is used when the cached context has no
                    // companyName.
                    put("companyName", companySnapshot.optString("companyName", session.companyName))
                    listOf("commercialName", "logo", "address", "city", "phone", "taxNumber").forEach { key ->
                        val value = companySnapshot.optString(key)
                        if (value.isNotBlank()) put(key, value)
                    }
                    // The cached companyEmail is stored under the key "email".
                    val email = companySnapshot.optString("companyEmail")
                    if (email.isNotBlank()) put("email", email)
                },
            )
            .put(
                "customer",
                customer ?: JSONObject().put("fullName", "عميل محلي بانتظار المزامنة"),
            )
            .put("warehouse", warehouse ?: JSONObject())
            .put("lines", lineSnapshots)
            .put("_localStatus", "PENDING")
            .put("_serverConfirmed", false)
        // The queued operation and the cached invoice detail are written in one call, and both are
        // keyed by the local invoice id that is returned.
        dao.enqueueDraft(
            operation = PendingOperationEntity(
                localOperationId = clientOperationId,
                accountPartition = accountPartition,
                tenantId = session.tenantId,
                userId = session.userId,
                branchId = session.branchId.orEmpty(),
                entityType = "sales-invoices",
                operationType = "create",
                localEntityId = localInvoiceId,
                clientEntityId = clientOperationId,
                dependsOnOperationId = dependsOnOperationId,
                moduleId = "sales",
                permissionProof = "sales:add",
                payloadJson = draft.toString(),
                status = if (externalShamCash) "REQUIRES_REVIEW" else "PENDING",
                attemptCount = 0,
                createdAtEpochMs = now,
                updatedAtEpochMs = now,
                lastError = null,
                conflictType = externalShamCash.takeIf { it }
                    ?.let { "EXTERNAL_PAYMENT_UNVERIFIED" },
                userMessage = externalShamCash.takeIf { it }?.let {
                    "حُفظ ادعاء تحويل شام كاش للمراجعة فقط؛ لم يُسجل قبضًا أو يُخفّض الدين، ولن يُرسل تلقائيًا دون تحقق"
                },
                logicalGeneration = session.syncGeneration,
            ),
            draft = CachedRecordEntity(
                accountPartition = accountPartition,
                tenantId = session.tenantId,
                userId = session.userId,
                type = "sales-invoices",
                recordId = localInvoiceId,
                payloadJson = detail.toString(),
                syncedAtEpochMs = now,
            ),
        )
        if (!externalShamCash) {
            NativeSyncScheduler.request(appContext, session.tenantId, session.userId, session.branchId)
        }
        return localInvoiceId
    }

}
