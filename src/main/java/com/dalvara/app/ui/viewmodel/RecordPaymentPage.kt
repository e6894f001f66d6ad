/*
 * Calls repository.refresh with only the session and entity and returns its MobilePageResult as
 * is.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.recordPaymentPage(
    session: NativeSession,
    entity: String,
): MobilePageResult {
    return repository.refresh(session, entity)
}
