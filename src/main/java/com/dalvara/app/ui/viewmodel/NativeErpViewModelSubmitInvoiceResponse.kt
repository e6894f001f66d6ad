/*
 * Submits an invoice payload for an entity through the repository, passing operationId along, and
 * returns the raw ApiResult without checking success.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession
import org.json.JSONObject

internal suspend fun NativeErpViewModel.submitInvoiceResponse(
    session: NativeSession,
    entity: String,
    payload: JSONObject,
    operationId: String
): ApiResult = repository.submitInvoice(session, entity, payload, operationId)
