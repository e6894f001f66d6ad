package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.accountPartition

// Members used here that are declared elsewhere in this class:
//   private fun databaseFor(tenant: String, user: String, branch: String): MobileDatabase
//   suspend fun cachedRecords(session: NativeSession, entity: String): List<CachedRecordEntity>
//   suspend fun refreshInvoiceProductCatalog(session: NativeSession, purchase: Boolean, warehouseId: String): MobilePageResult
//   suspend fun refresh(session: NativeSession, entity: String, page: Int = 0, query: ProductQuery? = null, ...): MobilePageResult
//   suspend fun refreshAllPages(session: NativeSession, entity: String, ...): MobilePageResult
//   suspend fun invoiceWarehouses(session: NativeSession): List<Pair<String, String>>
//   suspend fun invoiceCashboxes(session: NativeSession): List<Triple<String, String, String>>
//   suspend fun invoiceBankAccounts(session: NativeSession): List<Triple<String, String, String>>
//   private fun errorMessage(result: ApiResult): String
class NativeRepository {
    /** Warms the customer, supplier, payment and product lookups used by offline invoices; returns the loaded product count. */
    suspend fun warmOfflineInvoiceOptions(session: NativeSession): Int {
        // An unresolved workspace scope returns 0 without any request.
        if (!session.mobileWorkspaceScopeResolved) return 0
        val warehouses = invoiceWarehouses(session).map { it.first }
        val targets = invoiceCatalogWarmupTargets(session, warehouses)
        if (targets.isEmpty()) return 0

        // Sales-side lookups load only when some target is a sale; a failed customer refresh
        // throws before any product page loads.
        if (targets.any { !it.purchase }) {
            val customers = refreshAllPages(session, "customers")
            if (!customers.response.successful) {
                throw ApiException(customers.response.status, errorMessage(customers.response))
            }
            // Sales points need the pos module, a distribution module and pos view permission.
            if (session.enabledModules.contains("pos") && (session.enabledModules.contains("distribution") || session.enabledModules.contains("roastery-distribution")) && session.permissions["pos"].orEmpty().contains("view")) {
                val salesPoints = refresh(session, "sales-points")
                if (!salesPoints.response.successful) {
                    throw ApiException(salesPoints.response.status, errorMessage(salesPoints.response))
                }
            }
            if (session.permissions["sales"].orEmpty().contains("collect")) {
                // Return values are ignored here.
                invoiceCashboxes(session)
                invoiceBankAccounts(session)
            }
        }

        if (targets.any { it.purchase }) {
            val suppliers = refreshAllPages(session, "suppliers")
            if (!suppliers.response.successful) {
                throw ApiException(suppliers.response.status, errorMessage(suppliers.response))
            }
            if (session.permissions["purchases"].orEmpty().contains("pay")) invoiceCashboxes(session)
        }

        var caught = 0
        // distinct() drops equal targets, so a repeated target is refreshed and counted once. The
        // first failing page throws, and earlier counts are not returned.
        targets.distinct().forEach { target ->
            val page = refreshInvoiceProductCatalog(session, target.purchase, target.warehouseId)
            if (!page.response.successful) {
                throw ApiException(page.response.status, errorMessage(page.response))
            }
            caught += page.loaded
        }
        return caught
    }

    /** Merges the cached warehouse product pages into the semantic catalog, falling back to the stored catalog. */
    suspend fun cachedInvoiceProductCatalog(
        session: NativeSession,
        purchase: Boolean,
        warehouseId: String?,
    ): List<CachedRecordEntity> {
        val roasteryEnabled = session.enabledModules.contains("roastery-operations")
        val semanticKey = invoiceProductCatalogKey(purchase, warehouseId, roasteryEnabled)
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // Keyed by recordId, so a record found by several queries is kept once, holding the last
        // copy but its first position: pages [r1, r2] and [r2] give two records, r2 from the
        // second page.
        val merged = linkedMapOf<String, CachedRecordEntity>()
        invoiceProductQueries(purchase, warehouseId, roasteryEnabled).forEach { query ->
            cachedRecords(session, query.cacheKey()).forEach { merged[it.recordId] = it.copy(cacheKey = semanticKey) }
        }
        // No warehouse page is cached: use the catalog stored under the semantic key.
        if (merged.isEmpty()) return cachedRecords(session, semanticKey)
        // The stored semantic catalog is replaced with the merged set, so the fallback above later
        // returns it.
        dao.replaceCollection(partition, semanticKey, merged.values.toList())
        return merged.values.toList()
    }
}
