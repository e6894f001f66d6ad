/*
 * Reports whether the repository holds at least one cached record for the entity.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.NativeSession

internal suspend fun NativeErpViewModel.cachedSnapshotAvailable(
    session: NativeSession,
    entity: String,
): Boolean {
    return repository.cachedRecords(session, entity).isNotEmpty()
}
