/*
 * Refreshes the fixed "roastery" entity through the repository and returns its MobilePageResult
 * unchanged.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.refreshRoastery(
    session: NativeSession
): MobilePageResult = repository.refresh(
    session = session,
    entity = "roastery"
)
