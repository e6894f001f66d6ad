/*
 * Prepares the invoice product catalog for one warehouse and tracks its loading in the view model
 * state. Online, it refreshes the catalog through the repository; offline, it only checks that
 * cached warehouse and product records exist and are fresh. Any failure ends loading with a
 * friendly error message.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeRepository.Companion.MAX_OFFLINE_SNAPSHOT_AGE_MS
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.OfflineDraftException
import com.dalvara.app.data.repository.invoiceProductCatalogKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeErpViewModel.loadInvoiceProducts(session: NativeSession, isPurchase: Boolean, warehouseId: String, isOnline: Boolean) {
        // The catalog key differs when the session has the roastery module enabled.
        val hasRoastery = session.enabledModules.contains("roastery-operations")
        val key = invoiceProductCatalogKey(isPurchase,warehouseId,hasRoastery)
                // Marks loading, records the key and clears earlier errors before any I/O begins.
                _state.value = _state.value.copy(errorMessage = null, invoiceProductsCacheEntity = key, invoiceOptionsLoading = true, invoiceOptionsError = null)
        try {
            if (isOnline) {
                val result = withContext(Dispatchers.IO) {
                    repository.refreshInvoiceProductCatalog(session, isPurchase, warehouseId)
                }
                // A failed refresh becomes an ApiException that carries the response status, so
                // the catch below reports it.
                if (!result.response.successful) {
                    throw ApiException(result.response.status, result.response.safeApiMessage("تعذر تحديث أصناف المستودع"))
                }
            } else {
                val now = System.currentTimeMillis()
                val warehouse = withContext(Dispatchers.IO) {
                    repository.cachedRecords(session, "invoice-warehouses").firstOrNull { it.recordId == warehouseId }
                }
                val products = withContext(Dispatchers.IO) {
                    repository.cachedInvoiceProductCatalog(session, isPurchase, warehouseId)
                }
                // Offline use needs the warehouse and all of its products synced within the last 24 hours
                if (warehouse == null || products.isEmpty() || now - warehouse.syncedAtEpochMs !in 0..MAX_OFFLINE_SNAPSHOT_AGE_MS || products.any { now - it.syncedAtEpochMs !in 0..MAX_OFFLINE_SNAPSHOT_AGE_MS }) {
                    throw OfflineDraftException("أصناف هذا المستودع غير محفوظة أو قديمة للاستخدام دون اتصال. اتصل بالإنترنت وأعد المزامنة.")
                }
            }
            _state.value = _state.value.copy(invoiceProductsCacheEntity = key, invoiceOptionsLoading = false, invoiceOptionsError = null)
        } catch (error: Exception) {
            // Remote and offline failures alike stop loading and set invoiceOptionsError, while
            // errorMessage stays cleared.
            _state.value = _state.value.copy(invoiceOptionsLoading = false, invoiceOptionsError = friendly(error))
        }
    }
