/*
 * Drives NativeErpViewModel against the in-process StubServer under Robolectric. It checks the
 * save lock, offline refresh, a late stale page, and the messages of invoice and payment writes.
 * Main-looper work runs only when a test idles the looper, so each test idles it or polls through
 * settle before asserting. setUp restarts and resets the server, so records written by one test do
 * not reach the next.
 */
package com.dalvara.app.ui.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvara.app.data.repository.NativeRepository
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.ui.navigation.MobileSection
import com.dalvara.stubs.StubServer
import com.dalvara.stubs.host.HostStandIns
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeErpViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val viewModel = NativeErpViewModel(context, NativeRepository(context))
    private val session = NativeSession("t1", "u1", null, "User", "user@sample-erp.example", "user", "retail",
        emptySet(), mapOf("customers" to setOf("collect", "edit")))

    @Before
    fun setUp() { HostStandIns.install(); StubServer.start(); StubServer.reset() }

    @Test
    fun aSecondWriteIsRefusedWhileOneIsSaving() {
        val saving = NativeErpUiState(saving = true, errorMessage = "first write")
        // Setting _state directly puts the model mid-save, so every write below must return at
        // once.
        viewModel._state.value = saving
        val results = mutableListOf<Any?>()
        viewModel.createParty(session, "customers", JSONObject(), false, "") { results += it }
        viewModel.createCustomerForInvoice(session, JSONObject()) { results += it }
        viewModel.recordPayment(session, "sales-invoices", "i1", JSONObject(), "op1") { results += it }
        viewModel.collectCustomerDebt(session, "c1", JSONObject(), "op2") { results += it }
        viewModel.recordCustomerOpeningBalance(session, "c1", JSONObject(), "op3") { results += it }
        shadowOf(Looper.getMainLooper()).idle()

        // Refused writes report false, except createCustomerForInvoice, which reports null. The
        // state, including its old error, is left untouched.
        assertEquals(listOf(false, null, false, false, false), results)
        assertEquals(saving, viewModel.state.value)
    }

    @Test
    fun offlineRefreshLeavesPagingAsItIsAndShowsNoError() {
        HostStandIns.setOnline(false)
        viewModel._state.value = NativeErpUiState(loading = true, hasMore = true, nextOffset = 100, errorMessage = "old")
        viewModel.refresh(session, MobileSection.PRODUCTS)
        shadowOf(Looper.getMainLooper()).idle()

        // Offline, refresh clears loading and the old error but keeps hasMore and nextOffset.
        assertEquals(NativeErpUiState(hasMore = true, nextOffset = 100), viewModel.state.value)
    }

    @Test
    fun aFirstPageOfAnOlderSearchThatReturnsLateLeavesTheNewerSearchsCursor() {
        val owner = runBlocking { viewModel.repository.login("owner@sample-erp.example", "Owner-Pass-2024") }
        // With one product per page, the first refresh gets a next offset.
        StubServer.capPageSize(1)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        viewModel.refresh(owner, MobileSection.PRODUCTS)
        // The older page is back and waits for the main thread, which has not run it yet.
        val deadline = System.currentTimeMillis() + 15_000
        // Without idling, waits until the first refresh's result is queued on the main looper. The
        // 15-second deadline keeps a hung run from blocking forever.
        while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(5)
        // The search starts before the older page is delivered, and the idle that follows runs
        // both.
        viewModel.refresh(owner, MobileSection.PRODUCTS, "أكواب")
        looper.idle()

        // The older page must not put its cursor over the newer search's cursor, which is expected
        // to be null. settle then waits for loading to end, so no work outlives the test.
        assertEquals(null, viewModel.state.value.nextOffset)
        settle { !viewModel.state.value.loading }
    }

    @Test
    fun invoiceAndPaymentResponsesEndInTheirOutcomes() {
        val owner = runBlocking { viewModel.repository.login("owner@sample-erp.example", "Owner-Pass-2024") }
        val results = mutableListOf<Boolean>()
        // Runs one write with a fresh operation id and waits until its callback adds a result. It
        // then returns the success message and clears it, so each call sees only its own message.
        fun send(write: (String, (Boolean) -> Unit) -> Unit): String? {
            val count = results.size
            write(UUID.randomUUID().toString()) { results += it }
            settle { results.size > count }
            return viewModel.state.value.successMessage.also { viewModel._state.value = viewModel._state.value.copy(successMessage = null) }
        }
        // Builds a USD sales invoice with the given number of lines, each at quantity 1 and price
        // 12.
        fun invoice(id: String, lines: Int) = JSONObject().put("id", id).put("customerId", "cust-nour").put("warehouseId", "wh-main")
            .put("currency", "USD").put("lines", JSONArray().apply { repeat(lines) { put(JSONObject().put("productId", "prod-roasted-brazil").put("quantity", 1).put("unitPrice", 12)) } })
        fun submit(id: String, lines: Int) = send { op, done -> viewModel.submitInvoice(owner, "sales-invoices", invoice(id, lines).put("operationId", op), op, onComplete = done) }
        fun pay() = send { op, done -> viewModel.recordPayment(owner, "sales-invoices", "inv-1", JSONObject().put("amount", 5).put("paymentMethod", "cash").put("cashboxId", "cb-usd").put("operationId", op), op, done) }

        // An invoice with no lines is refused by the server, leaving no success message and the
        // server's error in the state.
        assertEquals(null, submit("inv-0", 0))
        assertEquals("أضف صنفًا واحدًا على الأقل", viewModel.state.value.errorMessage)
        assertEquals("تم استلام تأكيد الخادم للفاتورة", submit("inv-1", 1))
        assertEquals("تم تأكيد الدفعة من الخادم", pay())
        // From here the server holds writes for approval. The invoice still succeeds, with an
        // approval message, while the payment fails with no message and marks inv-1 as awaiting
        // approval.
        StubServer.holdWritesForApproval()
        assertEquals("أُرسلت الفاتورة للموافقة؛ لم تُعتمد بعد", submit("inv-2", 1))
        assertEquals(null, pay())
        assertEquals("inv-1", viewModel.state.value.paymentApprovalPendingInvoiceId)
        assertEquals(listOf(false, true, true, true, false), results)
    }

    /**
     * Polls for up to 15 seconds, idling the main looper between checks, and returns whether or
     * not the condition came true. The callers assert afterwards.
     */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }
}
