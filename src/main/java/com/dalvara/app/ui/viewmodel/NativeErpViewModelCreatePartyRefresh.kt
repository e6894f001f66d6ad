package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.NativeSession

/**
 * search may be null; null is forwarded to the repository refresh as an empty search.
 */
internal suspend fun NativeErpViewModel.refreshPartyList(
    session: NativeSession,
    entity: String,
    search: String?
) {
    repository.refresh(session, entity, search = search.orEmpty())
}
