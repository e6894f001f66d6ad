/*
 * Submits a roastery order through the repository; the mixing flag and operationId pass through
 * unchanged, and the ApiResult is returned without inspection.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession
import org.json.JSONObject

internal suspend fun NativeErpViewModel.submitRoasteryOrderResult(
    session: NativeSession,
    mixing: Boolean,
    payload: JSONObject,
    operationId: String
): ApiResult = repository.submitRoasteryOrder(session, mixing, payload, operationId)
