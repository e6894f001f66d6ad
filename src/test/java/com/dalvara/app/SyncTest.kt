/*
 * End-to-end tests of the offline queue: each test signs in as the owner, captures the activity's
 * view models, goes offline, queues writes, then brings the network back and drives WorkManager's
 * test driver until the sync chain finishes. Assertions read the queue from the repository and the
 * sync centre's labels. StubServer is set up in some tests to answer with a conflict, an approval
 * hold or an expired session. signInThenGoOffline must run first, because it sets the view model
 * and session fields that the other helpers read.
 */
package com.dalvara.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.ui.viewmodel.NativeErpViewModel
import com.dalvara.app.ui.viewmodel.NativeSessionViewModel
import com.dalvara.stubs.StubServer
import com.dalvara.stubs.host.HostStandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The offline queue replayed by NativeSyncWorker as WorkManager runs it, and the sync centre acting on it. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Set only by signInThenGoOffline; any helper called before it fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var erp: NativeErpViewModel
    private lateinit var session: NativeSession

    private fun ActivityScenario<MainActivity>.signInThenGoOffline() {
        compose.signInToHome(OWNER_EMAIL, OWNER_PASSWORD)
        // Taking the view models from the activity's ViewModelProvider gives the same instances
        // the UI uses, so a write queued here shows up on screen; `!!` requires the sign-in to
        // have produced a session.
        onActivity {
            erp = ViewModelProvider(it)[NativeErpViewModel::class.java]
            session = ViewModelProvider(it)[NativeSessionViewModel::class.java].state.value.session!!
        }
        // Going offline only after sign-in lets the sign-in reach the server, while every write
        // after it is queued.
        HostStandIns.setOnline(false)
    }

    /**
     * Takes the first emission of the flow as a snapshot of the queue, blocking the test thread
     * until it arrives.
     */
    private fun operations(): List<PendingOperationEntity> = runBlocking { erp.repository.observeOperations(session).first() }

    private fun queueCustomer(name: String): PendingOperationEntity {
        // The queue must grow by exactly one; the last entry is returned as the new operation.
        val before = operations().size
        // The callback is left empty; awaitSaved waits on the view model's saving flag instead.
        erp.createParty(session, "customers", JSONObject().put("fullName", name), false, "") {}
        awaitSaved()
        assertEquals(before + 1, operations().size)
        return operations().last()
    }

    private fun queueInvoice(customerId: String): String {
        // The same id is put in the payload and passed as the operation id, so the queued entry
        // can be found by it and compared with the server's approval list.
        val operationId = UUID.randomUUID().toString()
        // One line of 1 × 12.00, so the grand total is 12.00 and nothing is paid yet.
        val line = JSONObject().put("productId", "prod-roasted-brazil").put("quantity", "1").put("unitPrice", "12.00")
        val payload = JSONObject().put("operationId", operationId).put("customerId", customerId).put("warehouseId", "wh-main")
            .put("currency", "USD").put("grandTotal", "12.00").put("paidAmount", "0").put("lines", JSONArray().put(line))
        erp.submitInvoice(session, "sales-invoices", payload, operationId) {}
        awaitSaved()
        assertTrue(operations().any { it.localOperationId == operationId })
        return operationId
    }

    private fun awaitSaved() {
        // The view model resumes on the main looper, which waitUntil alone does not run here.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !erp.state.value.saving }
        // A save that ends with an error message fails here, even though saving has stopped.
        assertNull(erp.state.value.errorMessage)
    }

    /** The network comes back: the sync work waiting for it, and what it chains, runs until the chain is done. */
    private fun syncOnline() {
        HostStandIns.setOnline(true)
        val context = RuntimeEnvironment.getApplication()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The unique work name is built from the tenant, user and branch, with an empty branch
        // part when there is none; if no work exists under this name, `started` stays empty and
        // the wait times out.
        val name = "shamel-sync-${session.tenantId}-${session.userId}-${session.branchId.orEmpty()}"
        val started = HashSet<UUID>()
        compose.waitUntil(20_000) {
            val works = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
            // `HashSet.add` returns false for an id seen before, so each enqueued work has its
            // constraints met once; work chained by a finished worker is picked up on a later
            // poll.
            works.filter { it.state == WorkInfo.State.ENQUEUED && started.add(it.id) }.forEach { driver.setAllConstraintsMet(it.id) }
            // The wait ends only when at least one work was released and every work under the name
            // is finished (succeeded, failed or cancelled).
            started.isNotEmpty() && works.all { it.state.isFinished }
        }
    }

    private fun openSyncCentre() {
        compose.onNodeWithContentDescription("فتح قائمة الأقسام").performClick()
        compose.onNodeWithText("المزامنة").performScrollTo().performClick()
        compose.waitForText("مزامنة الآن")
    }

    @Test
    fun aCustomerAndItsInvoiceQueuedOfflineReplayInOrderOnceOnlineAndShowAsSynced() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.signInThenGoOffline()
            val customer = queueCustomer("عميل الطريق")
            // The invoice names the customer by its local id, which the server does not know yet,
            // so the invoice depends on the customer's operation.
            val invoiceId = queueInvoice(customer.localEntityId)
            openSyncCentre()
            compose.waitForText("عميل الطريق")
            assertEquals(2, compose.onAllNodesWithText("بانتظار المزامنة").fetchSemanticsNodes().size)
            syncOnline()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("تمت المزامنة").fetchSemanticsNodes().size == 2 }
            // Destructuring takes the first two queue entries in queue order: the customer, then
            // the invoice.
            val (synced, invoice) = operations()
            assertEquals(listOf(customer.localOperationId, invoiceId), listOf(synced.localOperationId, invoice.localOperationId))
            // The invoice records the customer's operation as its dependency, which is what keeps
            // the replay in order.
            assertEquals(synced.localOperationId, invoice.dependencyOperationId)
            val confirmed = runBlocking { erp.repository.cachedRecords(session, "sales-invoices") }.single { it.recordId == invoice.serverEntityId }
            // The confirmed invoice carries the customer's server id, so the local id was replaced
            // during replay.
            assertEquals(synced.serverEntityId, JSONObject(confirmed.payloadJson).getString("customerId"))
        }
    }

    @Test
    fun aReplayAnswered409IsAConflictThatArchivingDiscards() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.signInThenGoOffline()
            queueCustomer("عميل متعارض")
            StubServer.conflictNextReplays()
            openSyncCentre()
            syncOnline()
            // The operation is shown as a conflict, and archiving it while keeping its data leaves
            // it DISCARDED in the queue rather than removing it.
            compose.waitForText("تعارض مع الخادم")
            compose.onNodeWithText("أرشفة العملية محليًا…").performScrollTo().performClick()
            compose.waitForText("أرشفة العملية المتعارضة؟")
            compose.onNodeWithText("أرشفة مع الاحتفاظ بالبيانات").performClick()
            compose.waitForText("أُرشفت")
            assertEquals("DISCARDED", operations().single().status)
        }
    }

    @Test
    fun anInvoiceHeldForApprovalIsRetriedWithTheSameOperationIdOnceApproved() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.signInThenGoOffline()
            StubServer.holdWritesForApproval()
            val invoiceId = queueInvoice("cust-nour")
            openSyncCentre()
            syncOnline()
            compose.waitForText("بانتظار الاعتماد")
            // The held replay leaves the operation queued with SERVER_APPROVAL_REQUIRED, and the
            // server lists its operation id as awaiting approval.
            assertEquals("SERVER_APPROVAL_REQUIRED", operations().single().lastErrorCode)
            assertEquals(listOf(invoiceId), StubServer.pendingApprovals())
            assertEquals(201, StubServer.approve(invoiceId))
            // Writes are still held, so only the approved key gets through.
            compose.onNodeWithText("تحقق من الاعتماد وأعد المحاولة بنفس الفاتورة").performScrollTo().performClick()
            // The retry puts the operation back to PENDING; a second sync run is needed to send
            // it.
            compose.waitUntil(10_000) { operations().single().status == "PENDING" }
            syncOnline()
            compose.waitForText("تمت المزامنة")
        }
    }

    @Test
    fun aReplayAnswered401PausesTheWholeQueue() {
        ActivityScenario.launch(MainActivity::class.java).use {
            it.signInThenGoOffline()
            queueCustomer("عميل أول")
            queueCustomer("عميل ثان")
            StubServer.expireSessions()
            syncOnline()
            // Both operations end as REQUIRES_AUTH, not only the first one replayed, so a single
            // 401 stops the whole queue.
            assertEquals(listOf("REQUIRES_AUTH", "REQUIRES_AUTH"), operations().map { op -> op.status })
        }
    }
}
