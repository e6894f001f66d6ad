/*
 * Tests replayOutcome, which maps the HTTP status of a replayed operation to an OperationState.
 * Also tests mayCreateOfflineDraft, which allows a draft only for a queueable rule whose module
 * and action the cached snapshot grants, for the same tenant and user, within a time window.
 */
package com.dalvara.app.domain.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflinePolicyTest {
    private val day = 24L * 60L * 60L * 1_000L
    private val now = 10 * day
    private val rule = OfflineOperationRule(OfflineCapability.OFFLINE_QUEUEABLE, "sales", "add")
    /**
     * The snapshot is taken one day before now. A draft is allowed at exactly now and refused one
     * millisecond later. It is also refused at a time before the snapshot.
     */
    private val auth = AuthorizationSnapshot("t1", "u1", now - day, setOf("sales"), mapOf("sales" to setOf("view", "add")))

    @Test
    fun replayOutcomeFollowsTheHttpStatus() {
        val expected = mapOf(
            200 to OperationState.SYNCED, 201 to OperationState.SYNCED,
            202 to OperationState.PENDING, 408 to OperationState.PENDING, 429 to OperationState.PENDING,
            500 to OperationState.PENDING, 503 to OperationState.PENDING,
            401 to OperationState.REQUIRES_AUTH, 403 to OperationState.REJECTED,
            409 to OperationState.CONFLICT, 400 to OperationState.REJECTED, 422 to OperationState.REJECTED,
        )
        // 202, 408, 429 and 5xx stay pending. 401 needs sign-in, 409 is a conflict, and other 4xx
        // statuses, 403 included, are rejected.
        assertEquals(expected, expected.keys.associateWith(::replayOutcome))
    }

    @Test
    fun draftNeedsTheSameAccountAFreshSnapshotAndThePermission() {
        assertTrue(mayCreateOfflineDraft(rule, auth, "t1", "u1", now))
        assertFalse(mayCreateOfflineDraft(rule, null, "t1", "u1", now))
        assertFalse(mayCreateOfflineDraft(rule, auth, "t2", "u1", now))
        assertFalse(mayCreateOfflineDraft(rule, auth, "t1", "u2", now))
        assertFalse(mayCreateOfflineDraft(rule, auth, "t1", "u1", now + 1))
        assertFalse(mayCreateOfflineDraft(rule, auth, "t1", "u1", now - day - 1))
        assertFalse(mayCreateOfflineDraft(rule.copy(permissionAction = "delete"), auth, "t1", "u1", now))
        assertFalse(mayCreateOfflineDraft(rule.copy(requiredModule = "pos"), auth, "t1", "u1", now))
        assertFalse(mayCreateOfflineDraft(rule.copy(capability = OfflineCapability.ONLINE_ONLY), auth, "t1", "u1", now))
    }
}
