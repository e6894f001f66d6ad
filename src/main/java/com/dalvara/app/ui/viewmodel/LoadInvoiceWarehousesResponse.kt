/*
 * Asks the view model's repository for the session's invoice warehouses response and returns its
 * ApiResult unchanged.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.loadInvoiceWarehousesResponse(
    session: NativeSession,
): ApiResult = repository.invoiceWarehousesResponse(session)
