/*
 * Delegates product creation for a session's JSON payload to the repository's online create call.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession
import org.json.JSONObject

internal suspend fun NativeErpViewModel.createProductRemote(session: NativeSession, payload: JSONObject): ApiResult =
    repository.createProductOnline(session, payload)
