package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.refreshCustomerPages(
    localSession: NativeSession,
): MobilePageResult {
    // Refreshes all customer pages, not a single page.
    return repository.refreshAllPages(localSession, entity = "customers")
}
