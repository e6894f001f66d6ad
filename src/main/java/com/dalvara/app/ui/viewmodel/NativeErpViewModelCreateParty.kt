/*
 * Saves a new party offline or online. Offline, it queues a draft on the IO dispatcher, requests a
 * sync for the session's tenant, user and branch, and returns. Online, it posts the payload,
 * throws ApiException carrying the status on failure, then refreshes the list with the caller's
 * search.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.sync.NativeSyncScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun NativeErpViewModel.createParty(
    online: Boolean,
    session: NativeSession,
    entity: String,
    payload: JSONObject,
    search: String?
) {
    // Offline: queue a local draft and let the sync scheduler push it later.
    if (!online) {
        withContext(Dispatchers.IO) {
            queuePartyDraft(session, entity, payload)
        }
        NativeSyncScheduler.request(
            appContext,
            session.tenantId,
            session.userId,
            session.branchId
        )
        return
    }

    val result = withContext(Dispatchers.IO) {
        createPartyResponse(session, entity, payload)
    }
    // A failed create throws here, so the list refresh below never runs.
    if (!result.successful) {
        throw ApiException(
            result.status,
            result.safeApiMessage("تعذر حفظ السجل")
        )
    }
    withContext(Dispatchers.IO) {
        refreshPartyList(session, entity, search)
    }
}
