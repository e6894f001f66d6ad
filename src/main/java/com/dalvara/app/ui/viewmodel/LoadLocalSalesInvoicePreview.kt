/*
 * Builds a sales invoice preview for one cached record by delegating to the view model's
 * repository.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.repository.NativeSession

import org.json.JSONObject

/**
 * This loader returns a JSONObject directly, not an ApiResult like the loaders beside it.
 */
internal suspend fun NativeErpViewModel.loadLocalSalesInvoicePreview(
    session: NativeSession,
    record: CachedRecordEntity,
): JSONObject = repository.localSalesInvoicePreview(session, record)
