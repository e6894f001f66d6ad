package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.remote.ApiResult

class NativeRepository {

    private suspend fun refreshSalesPoints(session: NativeSession): MobilePageResult {
        val response = getForSession(session, "/api/sales-points")
        // A failed request returns a zero count without throwing and leaves the stored points
        // untouched.
        if (!response.successful) return MobilePageResult(response, false, 0)

        // A missing array throws before any write, so the cache is kept.
        val points = response.json.optJSONArray("points")
            ?: error("استجابة نقاط التوزيع غير صالحة؛ تم الاحتفاظ بالبيانات المحفوظة")
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        // One timestamp is shared, so every row written in this refresh carries the same cachedAt.
        val validatedAt = System.currentTimeMillis()
        val rows = (0 until points.length()).mapNotNull { index ->
            points.optJSONObject(index)?.let { point ->
                point.optString("id").takeIf { it.isNotBlank() }?.let { id ->
                    CachedRecordEntity(
                        accountPartition = accountKey,
                        tenantId = session.tenantId,
                        userId = session.userId,
                        entityKey = "sales-points",
                        recordId = id,
                        json = point.toString(),
                        cachedAt = validatedAt,
                    )
                }
            }
        }
        // Every entry must be readable, otherwise the stored collection is kept as it is
        require(rows.size == points.length()) { "تعذر قراءة نقطة توزيع من استجابة الخادم؛ تم الاحتفاظ بالبيانات المحفوظة" }
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
            .replaceCollection(accountKey, "sales-points", rows)
        return MobilePageResult(response, false, rows.size)
    }

    private suspend fun refreshUnpagedCollection(
        session: NativeSession,
        entity: String,
        path: String,
        arrayKey: String,
    ): MobilePageResult {
        val response = getForSession(session, path)
        if (!response.successful) return MobilePageResult(response, false, 0)
        val records = response.json.optJSONArray(arrayKey)
            ?: error("استجابة البيانات غير صالحة؛ تم الاحتفاظ بالبيانات المحفوظة")
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val validatedAt = System.currentTimeMillis()
        // Entries that are not objects or have a blank id are dropped here, which makes the count
        // check below fail.
        val rows = (0 until records.length()).mapNotNull { index ->
            records.optJSONObject(index)?.let { record ->
                record.optString("id").takeIf { it.isNotBlank() }?.let { id ->
                    CachedRecordEntity(accountKey, session.tenantId, session.userId, entity, id, record.toString(), validatedAt)
                }
            }
        }
        require(rows.size == records.length()) { "تعذر قراءة سجل؛ تم الاحتفاظ بالبيانات المحفوظة" }
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
            .replaceCollection(accountKey, entity, rows)
        return MobilePageResult(response, false, rows.size)
    }

    suspend fun refreshAllPages(
        session: NativeSession,
        entity: String,
        search: String = "",
        productQuery: ProductQuery = ProductQuery(),
        maxRecords: Int = 10000
    ): MobilePageResult {
        require(maxRecords > 0)
        // Other entities throw IllegalArgumentException; this method only handles these
        // collections.
        require(entity in setOf("products", "customers", "suppliers", "sales-invoices", "purchase-invoices")) {
            "Complete pagination is supported only for bounded mobile collections"
        }
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        // The key includes the search and product query, so each filter combination is stored as
        // its own collection.
        val cacheKey = mobileCollectionCacheKey(entity, search, productQuery)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        return refreshCompleteMobileCollection(
            maxRecords = maxRecords,
            fetchPage = { offset -> refresh(session, entity, offset, search, productQuery, persistPage = false).let { MobilePageSlice<CachedRecordEntity>(it.response, it.fetchedRecords, it.hasMore, it.nextOffset) } },
            replaceCache = { records -> dao.replaceCollectionIfAceeRetentionUnchanged(accountKey, cacheKey, records, System.currentTimeMillis()) },
        )
    }

    private suspend fun refreshAgingReports(session: NativeSession): MobilePageResult {
        val customer = getForSession(session, "/api/reports/aging?type=customer")
        // Both reports must succeed before anything is written, so one failure keeps both cached
        // reports as they are.
        if (!customer.successful) return MobilePageResult(customer, false, 0)
        val supplier = getForSession(session, "/api/reports/aging?type=supplier")
        if (!supplier.successful) return MobilePageResult(supplier, false, 0)
        val accountKey = accountPartition(session.tenantId, session.userId, session.branchId)
        val validatedAt = System.currentTimeMillis()
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        dao.replaceCollection(
            accountKey,
            "reports",
            listOf(
                CachedRecordEntity(accountKey, session.tenantId, session.userId, "reports", "customer-aging", customer.body, validatedAt),
                CachedRecordEntity(accountKey, session.tenantId, session.userId, "reports", "supplier-aging", supplier.body, validatedAt),
            ),
        )
        // The status and body here are built locally rather than taken from either request; the
        // count of 2 is the two report rows stored.
        return MobilePageResult(ApiResult(200, "{}"), false, 2)
    }

}
