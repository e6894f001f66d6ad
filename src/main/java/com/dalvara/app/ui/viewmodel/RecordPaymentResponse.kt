/*
 * Passes an invoice payment, keyed by entity and invoice id and tagged with its operation id,
 * straight to repository.recordInvoicePayment and returns its ApiResult.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

import org.json.JSONObject

internal suspend fun NativeErpViewModel.recordPaymentResponse(
    session: NativeSession,
    entity: String,
    invoiceId: String,
    payload: JSONObject,
    operationId: String,
): ApiResult {
    return repository.recordInvoicePayment(
        session,
        entity,
        invoiceId,
        payload,
        operationId,
    )
}
