/*
 * Refreshes all pages of the fixed "customers" entity through repository.refreshAllPages and
 * returns its MobilePageResult.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.refreshCustomerPages(
    session: NativeSession,
): MobilePageResult {
    return repository.refreshAllPages(session, entity = "customers")
}
