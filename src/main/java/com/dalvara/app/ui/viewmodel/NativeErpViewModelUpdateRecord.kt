/*
 * Saves an edited record through the repository on the IO dispatcher, then reloads that entity's
 * list with the current search. A rejected save throws an ApiException, while a failed reload only
 * sets an error message in the state.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.domain.sync.ensureMutationOperationId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NativeErpViewModel.updateRecordAndRefresh(
    payload: JSONObject,
    session: NativeSession,
    entity: String,
    id: String,
    search: String,
) {
    // Taken before the IO call so this update carries the operation id from
    // ensureMutationOperationId.
    val operationId = ensureMutationOperationId(payload)
    val update = withContext(Dispatchers.IO) { repository.updateRecord(session, entity, id, payload, operationId) }
    if (!update.successful)
        // Throwing here skips the refresh, so the list is reloaded only after a successful save.
        throw ApiException(
            update.status,
            update.safeApiMessage("تعذر حفظ التعديلات"),
        )

    val refreshed = withContext(Dispatchers.IO) { repository.refresh(session, entity, search = search) }
    // The record is already saved; only the list refresh failed.
    if (!refreshed.response.successful)
        _state.value = _state.value.copy(
            errorMessage = "تم الحفظ، لكن تعذر تحديث القائمة. اسحب للتحديث.",
        )
}
