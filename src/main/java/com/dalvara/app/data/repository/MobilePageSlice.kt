/*
 * Pairs one page of typed records with its API result and paging state.
 */
package com.dalvara.app.data.repository

import com.dalvara.app.data.remote.ApiResult

data class MobilePageSlice<T>(
    val response: ApiResult,
    val records: List<T>,
    val hasMore: Boolean,
    val nextOffset: Int?
)
