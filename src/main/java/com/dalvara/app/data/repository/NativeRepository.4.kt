package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.security.EncryptedSecretStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class NativeRepository(
    private val secrets: EncryptedSecretStore
) {
    /**
     * Returns the cached workspace snapshot of this identity when it is at most one day old.
     */
    private suspend fun cachedMobileWorkspace(session: NativeSession): NativeSession? {
        val cacheKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val record = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
            .recordsSnapshot(cacheKey, MOBILE_WORKSPACE_ENTITY)
            .firstOrNull()
            ?: return null
        // The row must belong to the same tenant and user as the session, even when the partition
        // key matches.
        if (record.tenantId != session.tenantId || record.userId != session.userId) return null
        val syncedAt = record.syncedAtEpochMs
        val now = System.currentTimeMillis()
        // A sync time later than now also counts as stale, so a clock set back cannot keep a
        // snapshot alive. Otherwise the snapshot is kept for up to 24 hours after its sync.
        if (syncedAt > now || now - syncedAt > MOBILE_WORKSPACE_TTL_MS) return null
        // Malformed JSON is treated like a missing snapshot instead of throwing.
        val root = runCatching { JSONObject(record.payloadJson) }.getOrNull() ?: return null
        // Name, owner flag and currency fall back to the session when absent. Lists, logo and
        // action are replaced by empty or null values.
        return session.copy(
            companyName = root.optString("companyName", session.companyName),
            isCompanyOwner = root.optBoolean("isCompanyOwner", session.isCompanyOwner),
            companyLogo = root.optString("companyLogo").takeIf { it.isNotBlank() },
            baseCurrency = root.optString("baseCurrency", session.baseCurrency),
            sections = root.cachedMobileWorkspaceList("sections"),
            availableSections = root.cachedMobileWorkspaceList("availableSections"),
            availableShortcuts = root.cachedMobileWorkspaceList("availableShortcuts"),
            availableDashboardCards = root.cachedMobileWorkspaceList("availableDashboardCards"),
            homeShortcuts = root.cachedMobileWorkspaceList("homeShortcuts"),
            primaryAction = root.optString("primaryAction").takeIf { it.isNotBlank() },
            dashboardCards = root.cachedMobileWorkspaceList("dashboardCards"),
            configurationVersion = root.optInt("configurationVersion").takeIf { it > 0 },
            scopeResolved = root.optBoolean("scopeResolved"),
            accessibleWarehouseIds = root.cachedMobileWorkspaceList("accessibleWarehouseIds").toSet()
        )
    }

    private fun JSONObject.cachedMobileWorkspaceList(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        return buildList {
            // Blank or non-string entries are dropped. A missing array yields an empty list.
            for (index in 0 until array.length()) array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    /**
     * Reports whether the last active identity has unresolved operations; any failure counts as none.
     */
    suspend fun hasPendingOperationsForLastIdentity(): Boolean = runCatching {
        val (tenantId, userId, branchId) = secrets.readActiveIdentity() ?: return@runCatching false
        val cacheKey = accountPartition(tenantId, userId, branchId)
        databaseFor(tenantId, userId, branchId).mobileDao().unresolvedOperationCount(cacheKey) > 0
    }.getOrDefault(false)

    fun expireSessionAfterUnauthorizedReplay(cookieUsedForRequest: String?): Boolean =
        secrets.expireSessionCookieIfMatches(cookieUsedForRequest)

    fun observe(
        session: NativeSession,
        type: String
    ): Flow<List<CachedRecordEntity>> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().observeRecords(
        accountPartition(session.tenantId, session.userId, session.branchId),
        type
    ).map { records -> visibleRecords(records, type) }

    fun observeOperations(session: NativeSession): Flow<List<PendingOperationEntity>> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().observeOperations(
        accountPartition(session.tenantId, session.userId, session.branchId)
    )

    fun observeLastSyncedAt(session: NativeSession, entity: String): Flow<Long?> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().observeLastSyncedAt(
        accountPartition(session.tenantId, session.userId, session.branchId),
        entity
    )

    suspend fun cachedRecords(session: NativeSession, entity: String): List<CachedRecordEntity> = databaseFor(
        session.tenantId,
        session.userId,
        session.branchId
    ).mobileDao().recordsSnapshot(
        accountPartition(session.tenantId, session.userId, session.branchId),
        entity
    )

    /**
     * Refreshes every product query of one invoice flow and stores their union under the
     * flow's catalog key.
     */
    suspend fun refreshInvoiceProductCatalog(
        session: NativeSession,
        purchase: Boolean,
        warehouseId: String?
    ): MobilePageResult {
        var products: MobilePageResult? = null
        var loaded = 0
        val catalogKey = invoiceProductCatalogKey(
            purchase,
            warehouseId,
            session.enabledModules.contains("roastery-operations")
        )
        val cacheKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        val catalog = linkedMapOf<String, CachedRecordEntity>()
        invoiceProductQueries(
            purchase,
            warehouseId,
            session.enabledModules.contains("roastery-operations")
        ).forEach { query ->
            val page = refreshAllPages(session, "products", query = query)
            products = page
            loaded += page.loaded
            // The first failed query ends the refresh before replaceCollection, so the stored
            // catalog stays as it was. The returned count is the sum of pages loaded so far.
            if (!page.response.successful) return page.copy(loaded = loaded)
            // The map keys on recordId, so a product returned by several queries is stored once.
            // Its last copy wins, but it keeps its first position.
            cachedRecords(session, query.cacheKey()).forEach { record ->
                catalog[record.recordId] = record.copy(catalogKey = catalogKey)
            }
        }
        dao.replaceCollection(cacheKey, catalogKey, catalog.values.toList())
        // Reports distinct products, not fetched rows. For example, 40 and 30 rows sharing 10 ids
        // give 60. An empty query list leaves products null and makes this throw.
        return requireNotNull(products).copy(loaded = catalog.size)
    }

    companion object {
        private const val MOBILE_WORKSPACE_ENTITY = "mobile-workspace"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val MOBILE_WORKSPACE_TTL_MS = 24L * 60L * 60L * 1000L
    }
}
