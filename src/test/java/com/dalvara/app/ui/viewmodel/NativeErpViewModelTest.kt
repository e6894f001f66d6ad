package com.dalvara.app.ui.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.dalvara.app.data.repository.NativeRepository
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.domain.invoice.InvoicePaymentResponseDisposition
import com.dalvara.app.domain.invoice.InvoiceResponseDisposition
import com.dalvara.app.domain.invoice.invoicePaymentResponseDisposition
import com.dalvara.app.domain.invoice.invoiceResponseDisposition
import com.dalvara.app.ui.navigation.MobileSection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class NativeErpViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val viewModel = NativeErpViewModel(context, NativeRepository(context))
    private val session = NativeSession("t1", "u1", null, "User", "user@sample-erp.example", "user", "retail",
        emptySet(), mapOf("customers" to setOf("collect", "edit")))

    @Test
    fun aSecondWriteIsRefusedWhileOneIsSaving() {
        val saving = NativeErpUiState(saving = true, errorMessage = "first write")
        viewModel._state.value = saving
        val results = mutableListOf<Any?>()
        viewModel.createParty(session, "customers", JSONObject(), false, "") { results += it }
        viewModel.createCustomerForInvoice(session, JSONObject()) { results += it }
        viewModel.recordPayment(session, "sales-invoices", "i1", JSONObject(), "op1") { results += it }
        viewModel.collectCustomerDebt(session, "c1", JSONObject(), "op2") { results += it }
        viewModel.recordCustomerOpeningBalance(session, "c1", JSONObject(), "op3") { results += it }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(false, null, false, false, false), results)
        assertEquals(saving, viewModel.state.value)
    }

    @Test
    fun offlineRefreshLeavesPagingAsItIsAndShowsNoError() {
        viewModel._state.value = NativeErpUiState(loading = true, hasMore = true, nextOffset = 100, errorMessage = "old")
        viewModel.refresh(session, MobileSection.PRODUCTS)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(NativeErpUiState(hasMore = true, nextOffset = 100), viewModel.state.value)
    }

    @Test
    fun invoiceAndPaymentResponsesMapToTheirOutcomes() {
        assertEquals(InvoiceResponseDisposition.CONFIRMED, invoiceResponseDisposition(201, "inv1", false))
        assertEquals(InvoiceResponseDisposition.PENDING_APPROVAL, invoiceResponseDisposition(202, null, true))
        assertEquals(InvoiceResponseDisposition.INVALID, invoiceResponseDisposition(202, "inv1", false))
        assertEquals(InvoiceResponseDisposition.INVALID, invoiceResponseDisposition(200, " ", false))
        assertEquals(InvoiceResponseDisposition.INVALID, invoiceResponseDisposition(409, "inv1", false))

        fun payment(entity: String, status: Int, success: Boolean, approval: Boolean, sales: String?, purchase: String?) =
            invoicePaymentResponseDisposition(entity, status, success, approval, sales, purchase)
        assertEquals(InvoicePaymentResponseDisposition.APPROVAL_PENDING, payment("sales-invoices", 202, false, true, null, null))
        assertEquals(InvoicePaymentResponseDisposition.CONFIRMED, payment("sales-invoices", 200, true, false, "p1", null))
        assertEquals(InvoicePaymentResponseDisposition.NOT_CONFIRMED, payment("sales-invoices", 200, false, false, "p1", null))
        assertEquals(InvoicePaymentResponseDisposition.NOT_CONFIRMED, payment("sales-invoices", 200, true, false, null, "p1"))
        assertEquals(InvoicePaymentResponseDisposition.CONFIRMED, payment("purchase-invoices", 201, false, false, null, "p2"))
        assertEquals(InvoicePaymentResponseDisposition.NOT_CONFIRMED, payment("purchase-invoices", 409, true, false, "p2", "p2"))
    }
}
