/*
 * Holds one immutable snapshot of screen state: loading and saving flags, paging position,
 * messages, a details payload, option lists and pending approval notices. Every field has a
 * default, so the no-argument constructor gives an idle, empty state, and changes are made with
 * copy.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.ProductQuery
import org.json.JSONObject

/**
 * Data class equality compares every field, and detailsPayload compares by reference because
 * JSONObject does not override equals. The default invoiceProductsCacheEntity calls
 * ProductQuery().cacheKey() each time a state is built without it.
 */
data class NativeErpUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val hasMore: Boolean = false,
    val nextOffset: Int? = null,
    val errorMessage: String? = null,
    val detailsLoading: Boolean = false,
    val detailsPayload: JSONObject? = null,
    val detailsError: String? = null,
    val warehouseOptions: List<Pair<String, String>> = emptyList(),
    val warehouseOptionsLoading: Boolean = false,
    val warehouseOptionsError: String? = null,
    val paymentCashboxes: List<Triple<String, String, String>> = emptyList(),
    val paymentBankAccounts: List<Triple<String, String, String>> = emptyList(),
    val paymentOptionsLoading: Boolean = false,
    val paymentOptionsError: String? = null,
    val paymentApprovalPendingInvoiceId: String? = null,
    val paymentApprovalNotice: String? = null,
    val customerCollectionApprovalPendingId: String? = null,
    val customerCollectionApprovalNotice: String? = null,
    val invoiceProductsCacheEntity: String = ProductQuery().cacheKey(),
    val invoiceOptionsLoading: Boolean = false,
    val invoiceOptionsError: String? = null,
    val successMessage: String? = null
)
