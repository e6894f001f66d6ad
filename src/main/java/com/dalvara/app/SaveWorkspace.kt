/*
 * Saves the workspace through the repository, then passes the returned session to the callback and
 * switches to the MORE section. A failure instead stores a readable message, and the busy flag is
 * cleared in every case.
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState
import com.dalvara.app.data.repository.NativeRepository
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.ui.navigation.MobileSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun saveWorkspace(
    onSessionUpdated: (NativeSession) -> Unit,
    repository: NativeRepository,
    session: NativeSession,
    payload: JSONObject,
    selected: MutableState<MobileSection>,
    workspaceSaveError: MutableState<String>,
    workspaceSaveBusy: MutableState<Boolean>,
) {
    try {
        // The repository call runs on the IO dispatcher, away from the caller's context.
        val updated = withContext(Dispatchers.IO) {
            saveMobileWorkspace(repository = repository, session = session, payload = payload)
        }
        onSessionUpdated(updated)
        selected.value = MobileSection.MORE
    } catch (e: Exception) {
        workspaceSaveError.value = friendlyError(e)
    } finally {
        // Runs after both success and failure, so the busy state always ends false.
        workspaceSaveBusy.value = false
    }
}
