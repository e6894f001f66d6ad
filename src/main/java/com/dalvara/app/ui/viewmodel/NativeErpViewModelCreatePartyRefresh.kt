package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.NativeSession

/**
 * search may be null; it is forwarded to the repository refresh as given.
 */
internal suspend fun NativeErpViewModel.refreshPartyList(
    session: NativeSession,
    entity: String,
    search: String?
) {
    repository.refresh(session, entity, search = search)
}
