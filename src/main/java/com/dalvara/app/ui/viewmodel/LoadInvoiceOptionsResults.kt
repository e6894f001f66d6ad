/*
 * Builds the warehouse, cashbox and bank account choices for an invoice form, plus the product
 * catalog cache key. Online, warehouses come from the repository. Offline, they are rebuilt from
 * cached "invoice-warehouses" records and then checked in turn: the workspace scope must be
 * resolved, some warehouse must have cached products, a required vehicle warehouse must be backed
 * by a fresh, authorized vehicle sales point, and the warehouse and party snapshots must all be
 * fresh. Any failed check throws ApiException(403) or OfflineDraftException instead of returning
 * partial options.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeRepository.Companion.MAX_OFFLINE_SNAPSHOT_AGE_MS
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.OfflineDraftException
import com.dalvara.app.data.repository.ProductQuery
import com.dalvara.app.data.repository.invoiceProductCatalogKey
import com.dalvara.app.data.repository.offlineAccessibleInvoiceWarehouses
import com.dalvara.app.domain.invoice.invoiceWarehouseOption
import com.dalvara.app.domain.invoice.prioritizeCachedInvoiceWarehouses
import org.json.JSONObject

/**
 * Returns ((warehouses as id-first pairs, cashboxes, bank accounts), catalog cache key). The key
 * is per-warehouse when requiredWarehouseId is set, otherwise the default ProductQuery key.
 */
internal suspend fun NativeErpViewModel.loadInvoiceOptionsResults(
        online: Boolean,
        session: NativeSession,
        requiredWarehouseId: String?,
        party: String,
        canPayHere: Boolean,
        purchase: Boolean
    ): Pair<
        Triple<
            List<Pair<String, String>>,
            List<Triple<String, String, String>>,
            List<Triple<String, String, String>>
        >,
        String
    > {
        val options = if (online) {
            repository.invoiceWarehouses(session)
        } else {
            val now = System.currentTimeMillis()
            repository.cachedRecords(session, "invoice-warehouses")
                // Cached records count as fresh for up to 24 hours after their sync.
                .filter { (now - it.syncedAtEpochMs) in 0L..MAX_OFFLINE_SNAPSHOT_AGE_MS }
                .mapNotNull { entity ->
                    val item = runCatching { JSONObject(entity.payloadJson) }.getOrNull()
                        ?: return@mapNotNull null
                    invoiceWarehouseOption(
                        id = entity.recordId,
                        warehouseName = item.optString("name").ifBlank { item.optString("nameAr") },
                        salesPointName = item.optString("salesPointName").takeIf {
                            it.isNotBlank()
                        },
                        salesPointType = item.optString("salesPointType").takeIf {
                            it.isNotBlank()
                        }
                    )
                }
        }.let { found ->
            if (online) {
                found
            } else {
                // This check runs before the access filter, so scopeResolved is always true in the
                // call below.
                if (!session.mobileWorkspaceScopeResolved) {
                    throw ApiException(
                        403,
                        "نطاق المستودعات غير متاح دون اتصال؛ اتصل بالإنترنت وأعد تحميل مساحة العمل"
                    )
                }
                offlineAccessibleInvoiceWarehouses(
                    serverWarehouses = found,
                    scopeResolved = session.mobileWorkspaceScopeResolved,
                    accessibleWarehouseIds = session.mobileWorkspaceAccessibleWarehouseIds
                )
            }
        }
        // Applies to both paths, so an empty online list fails the same way as an empty offline
        // one.
        if (options.isEmpty()) {
            throw OfflineDraftException("لا يوجد مستودع نشط متاح لهذا الفرع")
        }
        val cachedCatalogWarehouseIds = if (online) {
            emptySet()
        } else {
            // Makes one catalog lookup per option. linkedSetOf keeps the ids in option order.
            options
                .filter { option ->
                    repository.cachedInvoiceProductCatalog(
                        session = session,
                        purchase = purchase,
                        warehouseId = option.first
                    ).isNotEmpty()
                }
                .mapTo(linkedSetOf()) { it.first }
        }
        val orderedOptions = if (online) {
            options
        } else {
            prioritizeCachedInvoiceWarehouses(
                warehouses = options,
                warehouseIdsWithCachedProducts = cachedCatalogWarehouseIds
            )
        }
        // Offline, at least one option must have cached products, even when no specific warehouse
        // is required.
        if (!online && cachedCatalogWarehouseIds.isEmpty()) {
            throw OfflineDraftException(
                "لا توجد أصناف محفوظة لمستودع متاح دون اتصال. اتصل بالإنترنت وافتح فاتورة البيع لمزامنة الخيارات أول\u064Bا."
            )
        }
        // A null requiredWarehouseId keeps every ordered option; otherwise the result is narrowed
        // to that single warehouse.
        val scopedOptions = requiredWarehouseId?.let { required ->
            val salesPoints = if (online) {
                emptyList()
            } else {
                repository.cachedRecords(session, "sales-points")
            }
            // The offline vehicle gate. It needs the "pos" module, "distribution" or
            // "roastery-distribution", pos "view" and sales "add" permissions, a resolved scope
            // that includes the required id, and at least one matching sales point. The online
            // path skips all of these checks.
            if (!online &&
                (
                    !session.enabledModules.contains("pos") ||
                        (
                            !session.enabledModules.contains("distribution") &&
                                !session.enabledModules.contains("roastery-distribution")
                        ) ||
                        session.permissions["pos"]?.contains("view") != true ||
                        session.permissions["sales"]?.contains("add") != true ||
                        salesPoints
                            .none { salesPoint ->
                                val salesPointPayload = if (
                                    salesPoint.recordId.isNotBlank() &&
                                    (System.currentTimeMillis() - salesPoint.syncedAtEpochMs) in
                                    0L..MAX_OFFLINE_SNAPSHOT_AGE_MS
                                ) {
                                    runCatching { JSONObject(salesPoint.payloadJson) }
                                        .getOrNull()
                                } else {
                                    null
                                }
                                // A missing "isActive" counts as active, but a missing
                                // "authorizedForCurrentUser" counts as unauthorized. The point
                                // must be a "vehicle" bound to the required warehouse.
                                salesPointPayload != null &&
                                    salesPointPayload.optBoolean("isActive", true) &&
                                    salesPointPayload.optString("pointType") == "vehicle" &&
                                    salesPointPayload.optString("warehouseId") == required &&
                                    salesPointPayload.optBoolean(
                                        "authorizedForCurrentUser",
                                        false
                                    )
                            }
                ) ||
                !session.mobileWorkspaceScopeResolved ||
                required !in session.mobileWorkspaceAccessibleWarehouseIds
            ) {
                throw ApiException(
                    403,
                    "بيانات تفويض المركبة أو الفرع غير متاحة دون اتصال؛ أعد المزامنة قبل البيع"
                )
            }
            // Searches orderedOptions, so a required id that the offline access filter removed
            // also ends in 403 here.
            listOf(
                orderedOptions.firstOrNull { it.first == required }
                    ?: throw ApiException(
                        403,
                        "مستودع المركبة غير متاح لهذا الفرع أو الحساب"
                    )
            )
        } ?: orderedOptions
        val warehouses = scopedOptions
        // Passing the access checks is not enough; the required warehouse also needs its own
        // cached product catalog.
        if (!online && requiredWarehouseId != null &&
            requiredWarehouseId !in cachedCatalogWarehouseIds
        ) {
            throw OfflineDraftException(
                "لا توجد أصناف حديثة محفوظة لمستودع المركبة؛ اتصل بالإنترنت وأعد المزامنة"
            )
        }
        val parties = if (online) {
            // Online, all pages are refreshed into the cache first, so both branches return cached
            // records of the same kind.
            val refresh = repository.refreshAllPages(session, party)
            if (!refresh.response.successful) {
                throw ApiException(
                    refresh.response.status,
                    refresh.response.safeApiMessage("تعذر تحميل الأطراف")
                )
            }
            repository.cachedRecords(session, party)
        } else {
            repository.cachedRecords(session, party)
        }
        if (!online) {
            val now = System.currentTimeMillis()
            // Reloads the cached records for the chosen warehouses. The count must match, so a
            // warehouse with no record fails: 2 chosen warehouses with 1 matching record gives 1
            // != 2, which is stale.
            val warehousesFresh = repository.cachedRecords(session, "invoice-warehouses")
                .filter { entity -> warehouses.any { it.first == entity.recordId } }
                .let { records ->
                    records.size == warehouses.size &&
                        records.all { (now - it.syncedAtEpochMs) in 0L..MAX_OFFLINE_SNAPSHOT_AGE_MS }
                }
            // An empty party list fails here offline, so the later empty check only triggers
            // online.
            val partiesFresh = parties.isNotEmpty() &&
                parties.all { (now - it.syncedAtEpochMs) in 0L..MAX_OFFLINE_SNAPSHOT_AGE_MS }
            if (!warehousesFresh || !partiesFresh) {
                throw OfflineDraftException(
                    "لقطة العميل أو المستودع قديمة أو غير مكتملة؛ اتصل بالإنترنت وأعد المزامنة"
                )
            }
        }
        if (parties.isEmpty()) {
            throw OfflineDraftException(
                "لا توجد قائمة عملاء/موردين محفوظة؛ اتصل بالإنترنت لمزامنتها أول\u064Bا"
            )
        }
        val cashboxes = if (canPayHere) {
            // Any failure while loading cashboxes yields an empty list, so the form still opens.
            runCatching { repository.invoiceCashboxes(session) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // Bank accounts are offered only for sales invoices, never for purchases.
        val bankAccounts = if (canPayHere && !purchase) {
            runCatching { repository.invoiceBankAccounts(session) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        return Triple(
            first = warehouses,
            second = cashboxes,
            third = bankAccounts
        ) to (requiredWarehouseId?.let {
            invoiceProductCatalogKey(
                purchase = purchase,
                warehouseId = it,
                roasteryEnabled = session.enabledModules.contains("roastery-operations")
            )
        } ?: ProductQuery().cacheKey())
    }
