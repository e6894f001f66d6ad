/*
 * Creates a party of any entity online by forwarding to createPartyOnline; createParty calls this
 * when online.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

import org.json.JSONObject

internal suspend fun NativeErpViewModel.createPartyResponse(
    session: NativeSession,
    entity: String,
    payload: JSONObject
): ApiResult =
    repository.createPartyOnline(session, entity, payload)
