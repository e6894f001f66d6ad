/*
 * Forwards a customer opening-balance payload and its operation id to the repository and returns
 * the repository's ApiResult unchanged.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

import org.json.JSONObject

internal suspend fun NativeErpViewModel.customerOpeningBalanceResponse(
    session: NativeSession,
    customerId: String,
    payload: JSONObject,
    operationId: String,
): ApiResult {
    return repository.recordCustomerOpeningBalance(session, customerId, payload, operationId)
}
