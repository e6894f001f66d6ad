/*
 * Delegates to the repository's all-pages refresh for the customers entity, returning its page
 * result.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.refreshCustomersForDebt(
    session: NativeSession
): MobilePageResult =
    repository.refreshAllPages(session, "customers")
