package com.dalvara.app.data.repository

import com.dalvara.app.data.remote.ApiResult

/**
 * Determines the next server cursor without permitting a stalled pagination
 * response to spin the client forever.
 */
internal fun nextMobilePageOffset(
    offset: Int,
    pageLoaded: Int,
    hasMore: Boolean,
    totalLoaded: Int,
    maxRecords: Int
): Int? {
    require(offset >= 0 && pageLoaded >= 0 && totalLoaded >= 0 && maxRecords > 0)
    if (!hasMore) return null
    // hasMore with an empty page would request the same offset forever.
    check(pageLoaded > 0) { "Pagination reported more data without returning rows" }
    // Reject unsupported complete snapshots before mutating caches.
    check(totalLoaded < maxRecords) { "Result set exceeds the supported complete-selection size" }
    // addExact throws on Int overflow; e.g. offset 400 plus 100 rows with max 500 gives 500, and a
    // further hasMore then fails the check above.
    return Math.addExact(offset, pageLoaded).also { nextOffset ->
        check(nextOffset <= maxRecords) { "Result set exceeds the supported complete-selection size" }
    }
}

/**
 * Reads every server page before committing the replacement dataset.
 * The returned result carries the response of the last page read.
 */
internal suspend fun <T> refreshCompleteMobileCollection(
    maxRecords: Int,
    fetchPage: suspend (offset: Int) -> MobilePageSlice<T>,
    commitCompleteCollection: suspend (List<T>) -> Unit
): MobilePageResult {
    require(maxRecords > 0)
    val records = mutableListOf<T>()
    var offset = 0
    var totalLoaded = 0
    var lastResponse: ApiResult? = null
    while (true) {
        val page = fetchPage(offset)
        // A failed page returns before commit, keeping the previous dataset; totalLoaded counts
        // only pages already read.
        if (!page.response.successful) {
            return MobilePageResult(page.response, false, totalLoaded)
        }
        totalLoaded += page.records.size
        val next = nextMobilePageOffset(offset, page.records.size, page.hasMore, totalLoaded, maxRecords)
        // The server cursor must equal offset plus page size, and null once hasMore is false.
        require(next == page.nextOffset) { "Server pagination cursor changed unexpectedly" }
        records.addAll(page.records)
        lastResponse = page.response
        if (next == null) break
        offset = next
    }
    // Commits once, only after every page succeeded.
    commitCompleteCollection(records)
    return MobilePageResult(requireNotNull(lastResponse), false, totalLoaded)
}
