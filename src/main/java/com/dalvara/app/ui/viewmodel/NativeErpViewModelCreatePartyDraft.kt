/*
 * Queues a new party as a local draft in the repository, returning the repository's string result.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.NativeSession

import org.json.JSONObject

internal suspend fun NativeErpViewModel.queuePartyDraft(
    session: NativeSession,
    entity: String,
    payload: JSONObject
): String =
    repository.queueNewPartyDraft(session, entity, payload)
