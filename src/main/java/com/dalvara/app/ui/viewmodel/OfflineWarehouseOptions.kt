package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeRepository.Companion.MAX_OFFLINE_SNAPSHOT_AGE_MS
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.offlineAccessibleInvoiceWarehouses
import com.dalvara.app.domain.invoice.invoiceWarehouseOption

import org.json.JSONObject

/**
 * Returns the warehouse options for mobile sales invoices.
 *
 * When the device is online the options come straight from the repository's live warehouse list.
 *
 * When the device is offline the workspace scope must already be resolved, otherwise an
 * [ApiException] (403) is thrown. The options are then rebuilt from cached `invoice-warehouses`
 * rows (`name`/`nameAr`/`salesPointName`/`salesPointType` in `payloadJson`):
 *
 *  - only rows synced within the last 24 hours are used;
 *  - the options then pass through [offlineAccessibleInvoiceWarehouses], limited to the
 *    session's accessible warehouse ids.
 */
internal suspend fun NativeErpViewModel.offlineWarehouseOptions(
    session: NativeSession,
    online: Boolean,
): List<Pair<String, String>> {
    if (online) {
        // The online path skips both the workspace-scope check and the 24-hour age filter.
        return repository.invoiceWarehouses(session)
    }
    // Offline use needs a workspace scope that was resolved while online.
    if (!session.mobileWorkspaceScopeResolved) {
        throw ApiException(
            403,
            "نطاق المستودعات غير متاح دون اتصال؛ اتصل بالإنترنت وأعد تحميل مساحة العمل",
        )
    }
    // One timestamp for every row, so all rows are judged against the same cutoff.
    val nowMs = System.currentTimeMillis()
    // The age must fall in 0..24h: a row synced 25 hours ago (90,000,000 ms) is dropped, as is one
    // stamped later than now.
    val options = repository.cachedRecords(session, "invoice-warehouses")
        .filter { nowMs - it.syncedAtEpochMs in 0L..MAX_OFFLINE_SNAPSHOT_AGE_MS }
        .mapNotNull { cached ->
            val json = runCatching { JSONObject(cached.payloadJson) }.getOrNull() ?: return@mapNotNull null
            // Rows whose payloadJson fails to parse are skipped rather than failing the list; a
            // blank name falls back to nameAr, and blank sales-point fields become null.
            invoiceWarehouseOption(
                cached.recordId,
                json.optString("name").ifBlank { json.optString("nameAr") },
                json.optString("salesPointName").ifBlank { null },
                json.optString("salesPointType").ifBlank { null },
            )
        }
    return offlineAccessibleInvoiceWarehouses(
        options,
        true,
        session.mobileWorkspaceAccessibleWarehouseIds,
    )
}
