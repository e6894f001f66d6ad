/*
 * Reloads one entity's page through the repository after an invoice and returns its
 * MobilePageResult unchanged.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.MobilePageResult
import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.refreshAfterInvoice(
    session: NativeSession,
    entity: String
): MobilePageResult = repository.refresh(
    session = session,
    entity = entity
)
