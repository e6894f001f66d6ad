/*
 * Records a payment against one customer's debt by passing the customer id, payload and operation
 * id to the repository, returning its ApiResult.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

import org.json.JSONObject

internal suspend fun NativeErpViewModel.recordCustomerDebtPaymentResponse(
    session: NativeSession,
    customerId: String,
    payload: JSONObject,
    operationId: String
): ApiResult =
    repository.recordCustomerDebtPayment(
        session,
        customerId,
        payload,
        operationId
    )
