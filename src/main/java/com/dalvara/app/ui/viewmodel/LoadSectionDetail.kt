/*
 * Loads the detail of a cached record for any section through the repository's generic detail
 * call.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.ui.navigation.MobileSection

/**
 * The section's apiEntity picks the entity, so with a products section this matches
 * loadProductDetail.
 */
internal suspend fun NativeErpViewModel.loadSectionDetail(
    session: NativeSession,
    section: MobileSection,
    record: CachedRecordEntity,
): ApiResult = repository.detail(session, section.apiEntity, record.recordId)
