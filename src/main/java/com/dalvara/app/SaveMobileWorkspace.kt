/*
 * Hands the workspace payload to the repository and returns the session it gives back.
 */
package com.dalvara.app

import com.dalvara.app.data.repository.NativeRepository
import com.dalvara.app.data.repository.NativeSession
import org.json.JSONObject

internal suspend fun saveMobileWorkspace(
    repository: NativeRepository,
    session: NativeSession,
    payload: JSONObject,
): NativeSession = repository.updateMobileWorkspace(session, payload)
