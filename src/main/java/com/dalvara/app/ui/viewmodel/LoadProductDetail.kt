/*
 * Loads one product's detail through the repository's generic detail call.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.NativeSession

/**
 * The entity name is fixed to "products", and only the cached record's recordId identifies the
 * item.
 */
internal suspend fun NativeErpViewModel.loadProductDetail(
    session: NativeSession,
    record: CachedRecordEntity,
): ApiResult = repository.detail(session, "products", record.recordId)
