/*
 * Picks the source of a record's details from connectivity and section, then publishes the result
 * into the view-model state. The source is a local sales-invoice preview, a remote product or
 * section detail call, or the record's own cached JSON. The local preview and remote calls run on
 * Dispatchers.IO. Unsuccessful remote results are rethrown as ApiException, so one catch handles
 * them along with every other failure.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.ui.navigation.MobileSection

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Loads the record's details into state. Every outcome but a cancellation clears detailsLoading,
 * and failures go to errorMessage instead of propagating.
 */
internal suspend fun NativeErpViewModel.runOpenDetails(
    online: Boolean,
    section: MobileSection,
    record: CachedRecordEntity,
    session: NativeSession,
) {
    try {
        // Branches are checked in order, so an offline sales invoice gets the local preview before
        // the generic offline fallback below can claim it.
        val data = when {
            !online && section == MobileSection.SALES &&
                record.entityType == "sales-invoices" -> {
                withContext(Dispatchers.IO) {
                    loadLocalSalesInvoicePreview(session, record)
                }
            }

            online && section in setOf(MobileSection.PRODUCTS, MobileSection.INVENTORY) -> {
                val result = withContext(Dispatchers.IO) {
                    loadProductDetail(session, record)
                }
                if (!result.successful) {
                    // The message ends with the status, so a 404 reads "... (HTTP 404)".
                    throw ApiException(
                        result.status,
                        result.safeApiMessage("تعذر تحميل تفاصيل الصنف") + " (HTTP ${result.status})",
                    )
                }
                result.json
            }

            // Offline, or sections whose cached payload already holds the full details.
            !online ||
                section in setOf(
                    MobileSection.INVENTORY_MOVEMENTS,
                    MobileSection.CASHBOX,
                    MobileSection.DEBTS,
                ) -> {
                // A malformed payloadJson throws here and ends up in the catch below as an
                // errorMessage.
                JSONObject(record.payloadJson)
            }

            else -> {
                val result = withContext(Dispatchers.IO) {
                    loadSectionDetail(session, section, record)
                }
                if (!result.successful) {
                    throw ApiException(
                        result.status,
                        result.safeApiMessage("تعذر فتح التفاصيل") + " (HTTP ${result.status})",
                    )
                }
                result.json
            }
        }
        // Reached only when a branch produced data; errorMessage is left as it was.
        _state.value = _state.value.copy(
            detailsLoading = false,
            detailsPayload = data,
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw cancelled
    } catch (throwable: Exception) {
        // detailsPayload keeps its previous value on failure.
        _state.value = _state.value.copy(
            detailsLoading = false,
            errorMessage = friendly(throwable),
        )
    }
}
