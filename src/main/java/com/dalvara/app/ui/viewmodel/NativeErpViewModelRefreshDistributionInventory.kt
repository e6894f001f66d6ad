/*
 * Loads all product pages for one warehouse on the IO dispatcher and records the outcome in view
 * state. Success clears loading and error; any exception clears loading and sets a diagnostic
 * message.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.ProductQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeErpViewModel.refreshVehicleInventory(
    session: NativeSession,
    warehouseId: String?
) {
    try {
        // The paging work runs on IO, and state is written back in the caller's context.
        val result = withContext(Dispatchers.IO) {
            repository.refreshAllPages(
                session = session,
                entity = "products",
                query = ProductQuery(warehouseId = warehouseId)
            )
        }
        // An unsuccessful response becomes an ApiException so the catch block reports it like any
        // thrown error.
        if (!result.response.successful) {
            throw ApiException(
                result.response.status,
                result.response.safeApiMessage("تعذر تحميل مخزون المركبة")
            )
        }
        _state.value = _state.value.copy(
            loading = false,
            errorMessage = null
        )
    } catch (e: Exception) {
        // Every failure still clears loading and shows a message tagged
        // VEHICLE_INVENTORY_REFRESH.
        _state.value = _state.value.copy(
            loading = false,
            errorMessage = diagnosticFriendly(e, "VEHICLE_INVENTORY_REFRESH")
        )
    }
}
