package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.accountPartition
import java.net.URLEncoder
import org.json.JSONArray

class NativeRepository {
  companion object {
    private const val DASHBOARD_ENTITY = "dashboard"
    private const val PAGE_SIZE = 100
  }

  // Routes each mobile entity to its own loader; paged collections are fetched one page at a time and
  // stored in the local cache (the first page replaces the cached collection, later pages are appended).
  suspend fun refresh(
    session: NativeSession,
    entity: String,
    offset: Int,
    search: String,
    productQuery: ProductQuery,
    persistPage: Boolean,
  ): MobilePageResult {
    require(offset >= 0)
    if (entity == "reports") return refreshAgingReports(session)
    if (entity == "roastery") return refreshRoasterySnapshot(session)
    if (entity == "inventory-movements") return refreshInventoryMovements(session)
    if (entity == "sales-points") return refreshSalesPoints(session)
    if (entity == "cashboxes") return refreshUnpagedCollection(session, entity, "/api/cashboxes", "cashboxes")
    if (entity == "personal-debts") return refreshUnpagedCollection(session, entity, "/api/personal-debts", "people")

    val path: String
    val arrayKey: String
    if (entity == DASHBOARD_ENTITY) {
      val snapshot = getForSession(session, "/api/dashboard?client=android")
      if (snapshot.successful) {
        val accountPartition = accountPartition(session.tenantId, session.userId, session.branchId)
        val cachedAt = System.currentTimeMillis()
        databaseFor(session.tenantId, session.userId, session.branchId).mobileDao().replaceCollection(
          accountPartition,
          entity,
          listOf(CachedRecordEntity(accountPartition, session.tenantId, session.userId, entity, "snapshot", snapshot.json.toString(), cachedAt)),
        )
      }
      // The dashboard is one snapshot row, so it never has more pages. A failed fetch leaves the
      // cached snapshot untouched.
      return MobilePageResult(snapshot, false, if (snapshot.successful) 1 else 0)
    }

    when (entity) {
      "products" -> { path = "/api/products"; arrayKey = "products" }
      "customers" -> { path = "/api/customers"; arrayKey = "customers" }
      "suppliers" -> { path = "/api/suppliers"; arrayKey = "suppliers" }
      "sales-invoices" -> { path = "/api/sales-invoices"; arrayKey = "invoices" }
      "purchase-invoices" -> { path = "/api/purchase-invoices"; arrayKey = "invoices" }
      else -> throw IllegalArgumentException("Unsupported mobile data collection")
    }
    val query = mutableListOf("client=android", "limit=$PAGE_SIZE", "offset=$offset")
    collectionScopeQuery(entity).takeIf { it.isNotBlank() }?.let(query::add)
    if (search.isNotBlank()) query.add("search=" + URLEncoder.encode(search.trim(), "UTF-8"))
    if (entity == "products") {
      productQuery.stage?.let { query.add("stage=" + URLEncoder.encode(it, "UTF-8")) }
      // A null flag is left out of the query, so the server default applies.
      productQuery.ingredients?.let { query.add("ingredients=" + if (it) "1" else "0") }
      productQuery.warehouseId?.takeIf(String::isNotBlank)?.let { query.add("warehouseId=" + URLEncoder.encode(it, "UTF-8")) }
    }
    val result = getForSession(session, "$path?${query.joinToString("&")}")
    // A failed request reports zero records and leaves the cache as it was.
    if (!result.successful) return MobilePageResult(result, false, 0)
    // Shape checks throw before any cache write, so a malformed response never replaces stored
    // records.
    if (!result.json.has(arrayKey) || result.json.opt(arrayKey) !is JSONArray) {
      throw IllegalArgumentException("The server returned an unexpected response; existing offline data was preserved")
    }
    val pagination = result.json.optJSONObject("pagination")
      ?: throw IllegalStateException("Server did not return bounded pagination metadata")
    val array = result.json.getJSONArray(arrayKey)
    var nextOffset: Int? = null
    val hasMore = pagination.optBoolean("hasMore")
    if (hasMore) {
      nextOffset = pagination.optInt("nextOffset", -1)
      // The cursor must advance by exactly this page's length, e.g. offset 100 with 100 items
      // gives nextOffset 200. A missing nextOffset defaults to -1 and fails the check.
      if (nextOffset != offset + array.length() || nextOffset <= offset) {
        throw IllegalArgumentException("Server pagination cursor did not match the returned page")
      }
    }
    val accountPartition = accountPartition(session.tenantId, session.userId, session.branchId)
    val cachedAt = System.currentTimeMillis()
    val cacheEntity = mobileCollectionCacheKey(entity, search, productQuery)
    val records = buildList {
      for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val id = item.optString("id")
        if (id.isNotBlank()) add(CachedRecordEntity(accountPartition, session.tenantId, session.userId, cacheEntity, id, item.toString(), cachedAt))
      }
    }
    // Items that are not objects or have a blank id are skipped above, so any gap here aborts the
    // page before the cache is written.
    if (records.size != array.length()) throw IllegalArgumentException("A server record could not be mapped; existing offline data was preserved")
    val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
    if (persistPage) {
      // Offset 0 starts a fresh copy of the collection, and later pages extend it. The key takes
      // search and product filters as input.
      if (offset == 0) dao.replaceCollection(accountPartition, cacheEntity, records) else dao.appendRecords(records)
    }
    // Records are returned to the caller only when they were not stored.
    return MobilePageResult(result, hasMore, records.size, nextOffset, if (persistPage) emptyList() else records)
  }

}
