/*
 * Tests the paging helpers used to refresh a mobile collection: nextMobilePageOffset computes the
 * next offset or null, and refreshCompleteMobileCollection pulls every page before committing. The
 * whole collection is committed once, and only after the last page has succeeded.
 */
package com.dalvara.app.data.repository

import com.dalvara.app.data.remote.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobilePageProgressTest {
    private val ok = ApiResult(200, "{}")

    @Test
    fun nextOffsetAdvancesByThePageAndStopsAtTheCap() {
        // A full page of 100 rows from 100, with more rows flagged, leads to offset 200 under the
        // cap of 500; a short final page of 40 gives null.
        assertEquals(200, nextMobilePageOffset(100, 100, true, 200, 500))
        assertNull(nextMobilePageOffset(100, 40, false, 140, 500))
        // A page that claims more rows but returns none would loop forever.
        assertThrows(IllegalStateException::class.java) { nextMobilePageOffset(100, 0, true, 100, 500) }
        // Reaching the cap of 500 with more rows still flagged throws, as does a page whose 400 +
        // 150 = 550 rows neither match 450 nor fit under 500.
        assertThrows(IllegalStateException::class.java) { nextMobilePageOffset(400, 100, true, 500, 500) }
        assertThrows(IllegalStateException::class.java) { nextMobilePageOffset(400, 150, true, 450, 500) }
    }

    @Test
    fun collectionIsCommittedOnceAfterEveryPageSucceeded() = runBlocking {
        val committed = mutableListOf<List<String>>()
        val pages = mapOf(
            0 to MobilePageSlice(ok, listOf("a", "b"), true, 2),
            2 to MobilePageSlice(ok, listOf("c"), false, null),
        )
        val result = refreshCompleteMobileCollection(10, { pages.getValue(it) }, { committed += it })
        // Pages at offsets 0 and 2 are joined in order and passed to the commit callback once, as
        // a single list.
        assertEquals(listOf(listOf("a", "b", "c")), committed)
        assertEquals(3, result.loaded)

        val failed = refreshCompleteMobileCollection(10, { offset ->
            if (offset == 0) pages.getValue(0) else MobilePageSlice(ApiResult(500, "{}"), emptyList<String>(), false, null)
        }, { committed += it })
        // A failing second page returns its 500 response and the 2 rows loaded so far, and nothing
        // more is committed.
        assertEquals(500, failed.response.status)
        assertEquals(2, failed.loaded)
        assertEquals(1, committed.size)

        assertThrows(IllegalArgumentException::class.java) {
            runBlocking {
                // A page that claims its next offset is 5 after 2 rows from offset 0 is rejected
                // before any commit.
                refreshCompleteMobileCollection(10, { MobilePageSlice(ok, listOf("a", "b"), true, 5) }, { committed += it })
            }
        }
        assertEquals(1, committed.size)
    }
}
