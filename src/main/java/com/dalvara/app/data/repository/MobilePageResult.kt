/*
 * Carries one page fetch's API result, paging state and optional next offset, plus module-internal
 * fetched cache records that default to empty.
 */
package com.dalvara.app.data.repository

import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.remote.ApiResult

data class MobilePageResult(
    val response: ApiResult,
    val hasMore: Boolean,
    val loaded: Int,
    val nextOffset: Int? = null,
    internal val fetchedRecords: List<CachedRecordEntity> = emptyList()
)
