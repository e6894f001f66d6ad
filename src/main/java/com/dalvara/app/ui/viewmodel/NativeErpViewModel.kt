/*
 * Holds the UI state for the mobile ERP screens in one immutable NativeErpUiState inside a
 * StateFlow, and turns UI actions into repository calls on viewModelScope. Network and database
 * work runs on Dispatchers.IO, and the result is written back as a fresh copy of the state.
 * Collection refreshes are paged by offset, and a generation counter lets only the newest refresh
 * write its outcome. Writes go through a single-flight saving flag so that only one submission
 * runs at a time, and their callbacks report whether the server confirmed the operation. Failures
 * are turned into user-facing Arabic text by friendly.
 */
package com.dalvara.app.ui.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.remote.ApiResult
import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeRepository
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.OfflineDraftException
import com.dalvara.app.data.repository.ProductQuery
import com.dalvara.app.data.repository.mobileCollectionCacheKey
import com.dalvara.app.domain.invoice.invoicePaymentResponseDisposition
import com.dalvara.app.domain.invoice.invoiceResponseDisposition
import com.dalvara.app.domain.invoice.paymentDispositionConfirmsPosting
import com.dalvara.app.ui.navigation.MobileSection
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject

/**
 * Collection reads are paged; follow-up pages are fetched on demand by offset.
 */
class NativeErpViewModel(
    internal val appContext: Context,
    val repository: NativeRepository,
) : ViewModel() {
    /**
     * Every writer replaces the whole value with copy(...) of the current state, so a field
     * changes only when it is named in that copy. Writes from different coroutines take turns
     * because viewModelScope runs on the main thread.
     */
    internal val _state = MutableStateFlow(NativeErpUiState())
    val state: StateFlow<NativeErpUiState> = _state.asStateFlow()
    // Counts refresh launches; only the newest one writes its outcome.
    private var refreshGeneration = 0

    /**
     * Starts one page load and returns at once. offset 0 begins a new listing and any other offset
     * continues the current cursor. The caller sees the outcome only through loading, hasMore,
     * nextOffset and errorMessage.
     */
    internal fun refresh(
        session: NativeSession,
        section: MobileSection,
        search: String = "",
        query: ProductQuery = ProductQuery(),
        offset: Int = 0,
    ) {
        // When offline, the method returns without launching and without bumping the generation,
        // so an older refresh that is still running can still write its result. The error is
        // cleared here because the screen falls back to cached rows.
        if (!hasNetworkConnectivity()) { _state.value = _state.value.copy(loading = false, errorMessage = null); return }
        // On a fresh listing (offset 0) the cursor is cleared before the request, so loadMore
        // cannot reuse the previous search's nextOffset while this page loads.
        _state.value = _state.value.copy(
            loading = true,
            hasMore = if (offset == 0) false else _state.value.hasMore,
            nextOffset = if (offset == 0) null else _state.value.nextOffset,
            errorMessage = null,
        )
        // The value is captured before launch. A refresh started later makes this copy stale, and
        // both result paths then drop their output.
        val generation = ++refreshGeneration
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    refreshResultPage(session, section, offset, search, query)
                }
                // A page of an older search or section that returns late must not replace the
                // newer one's cursor.
                if (generation != refreshGeneration) return@launch
                // hasMore and nextOffset come from the page result even when the response was not
                // successful. Status 403 is checked first, so a permission refusal gets its own
                // fixed text instead of the server's error string.
                _state.value = _state.value.copy(loading = false, hasMore = result.hasMore, nextOffset = result.nextOffset,
                    errorMessage = when {
                        result.response.status == 403 -> "لا تملك صلاحية عرض هذا القسم"
                        !result.response.successful -> result.response.safeApiMessage("تعذر تحديث البيانات")
                        else -> null
                    })
            } catch (error: Exception) {
                // A cached snapshot can hide the error only when the failure is an IOException.
                // The cache key repeats the per-section choice: product, inventory, customer and
                // supplier lists are keyed by entity plus search and query; reports and roastery
                // use fixed keys; other sections use the entity name. If the lookup throws,
                // runCatching counts that as no cache.
                val cachedAvailable = error is IOException && runCatching {
                    withContext(Dispatchers.IO) { cachedSnapshotAvailable(session, when (section) {
                        MobileSection.PRODUCTS, MobileSection.INVENTORY, MobileSection.CUSTOMERS, MobileSection.SUPPLIERS -> mobileCollectionCacheKey(section.apiEntity, search, query)
                        MobileSection.REPORTS -> "reports"
                        MobileSection.ROASTERY -> "roastery"
                        else -> section.apiEntity
                    }) }
                }.getOrDefault(false)
                // The same staleness check is needed on the failure path, so a late failure from
                // an old search cannot overwrite the newer search's state.
                if (generation != refreshGeneration) return@launch
                // For example, an IOException with a cached snapshot clears errorMessage so the
                // cached list shows quietly, while a JSONException always shows a message.
                _state.value = _state.value.copy(loading = false,
                    errorMessage = if (cachedAvailable) null else diagnosticFriendly(error, "COLLECTION_REFRESH"))
            }
        }
    }

    /**
     * The loading flag works as a re-entry guard: a second call while one load is in flight
     * returns without doing anything.
     */
    internal fun loadWarehouseOptions(session: NativeSession, online: Boolean) {
        if (_state.value.warehouseOptionsLoading) return
        _state.value = _state.value.copy(warehouseOptionsLoading = true, warehouseOptionsError = null)
        viewModelScope.launch {
            try {
                val options = withContext(Dispatchers.IO) { offlineWarehouseOptions(session, online) }
                // An empty result is treated as a failure. OfflineDraftException is used so that
                // friendly passes this message through unchanged.
                if (options.isEmpty()) throw OfflineDraftException("لا توجد مستودعات متاحة لهذا الفرع أو الحساب")
                _state.value = _state.value.copy(
                    warehouseOptions = options,
                    warehouseOptionsLoading = false,
                    warehouseOptionsError = null,
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(warehouseOptionsLoading = false, warehouseOptionsError = friendly(error))
            }
        }
    }

    /**
     * nextOffset is null before the first page, after a fresh refresh resets it, and when the
     * server reports no further page, so the call does nothing then. It reads the offset
     * synchronously, before refresh clears anything.
     */
    internal fun loadMore(session: NativeSession, section: MobileSection, search: String, query: ProductQuery) {
        val nextOffset = _state.value.nextOffset
        if (nextOffset != null) {
            refresh(session, section, search, query, nextOffset)
        }
    }

    /**
     * Clears the previous payload first, so the details view shows loading instead of another
     * record's data. runOpenDetails owns the success write.
     */
    internal fun openDetails(session: NativeSession, section: MobileSection, record: CachedRecordEntity, online: Boolean) {
        _state.value = _state.value.copy(detailsLoading = true, detailsPayload = null, detailsError = null)
        viewModelScope.launch {
            try {
                runOpenDetails(online, section, record, session)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally and does not fall into
                // the generic error branch.
                throw cancelled
            } catch (error: Exception) {
                // On failure the record's cached JSON is shown as the details payload. runCatching
                // gives null when payloadJson does not parse.
                _state.value = _state.value.copy(detailsLoading = false, detailsPayload = runCatching { JSONObject(record.payloadJson) }.getOrNull(), errorMessage = friendly(error))
            }
        }
    }

    fun closeDetails() { _state.value = _state.value.copy(detailsLoading = false, detailsPayload = null, detailsError = null) }
    fun clearError() { _state.value = _state.value.copy(errorMessage = null) }

    /**
     * Replaces every field with defaults, including saving and the cursors. refreshGeneration is
     * kept, so a refresh still in flight that matches it will write its result into the new state.
     */
    fun resetWorkspaceState() {
        _state.value = NativeErpUiState()
    }

    /**
     * Wraps the five-argument createParty overload (online first) in save, so the callback reports
     * only whether the block finished without throwing.
     */
    fun createParty(session: NativeSession, entity: String, payload: JSONObject, online: Boolean, search: String, onComplete: (Boolean) -> Unit) {
        save(onComplete) {
            createParty(online, session, entity, payload, search)
        }
    }

    /**
     * Does not use save because the callback needs the new customer id instead of a Boolean. It
     * still honours and sets the shared saving flag.
     */
    fun createCustomerForInvoice(session: NativeSession, payload: JSONObject, onComplete: (String?) -> Unit) {
        viewModelScope.launch {
            // A concurrent save makes this call report null at once. saving is left untouched
            // because it belongs to the other operation.
            if (_state.value.saving) { onComplete(null); return@launch }
            _state.value = _state.value.copy(saving = true, errorMessage = null)
            var customerId: String? = null
            try {
                if (!hasNetworkConnectivity()) {
                    throw IllegalStateException("يلزم الاتصال لإنشاء العميل ثم إضافته إلى الفاتورة")
                }
                val result = withContext(Dispatchers.IO) { createCustomerForInvoiceResponse(session, payload) }
                if (!result.successful) throw ApiException(result.status, result.safeApiMessage("تعذر إنشاء العميل"))
                val customer = result.json.optJSONObject("customer")
                // The server's customer.id is preferred. The payload's own id is the fallback when
                // the response carries none, for example a client-generated id echoed back.
                customerId = customer?.optString("id")?.takeIf { it.isNotBlank() }
                    ?: payload.optString("id").takeIf { it.isNotBlank() }
                if (customerId.isNullOrBlank()) throw IllegalStateException("لم يؤكد الخادم هوية العميل الجديد")
                // The id is already set here, so if the list refresh then fails, finally still
                // passes the id to the caller while errorMessage reports the refresh failure.
                val refresh = withContext(Dispatchers.IO) { refreshCustomersForInvoice(session) }
                if (!refresh.response.successful) {
                    throw ApiException(refresh.response.status, refresh.response.safeApiMessage("تم إنشاء العميل لكن تعذر تحديث قائمة العملاء"))
                }
                _state.value = _state.value.copy(saving = false, successMessage = "تم إنشاء العميل على الخادم")
            } catch (error: Exception) {
                _state.value = _state.value.copy(saving = false, errorMessage = friendly(error))
            } finally {
                // Runs on every path, so the callback always fires exactly once, with null
                // whenever the id was never established.
                onComplete(customerId)
            }
        }
    }

    /**
     * Runs updateRecordAndRefresh under save, so success means that call returned without
     * throwing.
     */
    fun updateRecord(session: NativeSession, entity: String, id: String, payload: JSONObject, search: String, onComplete: (Boolean) -> Unit) {
        save(onComplete) { updateRecordAndRefresh(payload, session, entity, id, search) }
    }

    fun createProduct(session: NativeSession, payload: JSONObject, search: String, query: ProductQuery, onComplete: (Boolean) -> Unit) {
        save(onComplete) {
            val create = withContext(Dispatchers.IO) { createProductRemote(session, payload) }
            if (!create.successful) throw ApiException(create.status, create.safeApiMessage("تعذر حفظ الصنف"))
            val refresh = withContext(Dispatchers.IO) { refreshProducts(session, search, query) }
            // A failed list refresh does not throw: save still reports true and keeps this
            // message, because its success path copies only saving.
            if (!refresh.response.successful) {
                _state.value = _state.value.copy(errorMessage = "تم حفظ الصنف، لكن تعذر تحديث القائمة. اسحب للتحديث.")
            }
        }
    }

    /**
     * There is no saving guard. Each call starts by clearing warehouse and invoice option state,
     * so a newer call resets whatever an older one showed, and the callback reports whether
     * options loaded.
     */
    fun loadInvoiceOptions(
        session: NativeSession,
        purchase: Boolean,
        online: Boolean,
        requiredWarehouseId: String? = null,
        onReady: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                loading = true,
                errorMessage = null,
                warehouseOptions = emptyList(),
                warehouseOptionsLoading = false,
                warehouseOptionsError = null,
                invoiceProductsCacheEntity = ProductQuery().cacheKey(),
                invoiceOptionsLoading = true,
                invoiceOptionsError = null,
                successMessage = null,
            )
            try {
                // Purchase invoices use suppliers and require "pay" in the purchases permissions.
                // Sales use customers and "collect" in sales. For example, a sales session with
                // sales=["view","collect"] gets canCollect true.
                val endpoint = if (purchase) "suppliers" else "customers"
                val requiredPermission = if (purchase) "pay" else "collect"
                val canCollect = session.permissions[if (purchase) "purchases" else "sales"].orEmpty()
                    .contains(requiredPermission)
                // The result is a Pair whose first is a Triple of warehouses, cashboxes and bank
                // accounts, and whose second is the product cache entity key, unpacked in that
                // order below.
                val response = withContext(Dispatchers.IO) {
                    loadInvoiceOptionsResults(online, session, requiredWarehouseId, endpoint, canCollect, purchase)
                }
                _state.value = _state.value.copy(
                    loading = false,
                    warehouseOptions = response.first.first,
                    paymentCashboxes = response.first.second,
                    paymentBankAccounts = response.first.third,
                    invoiceProductsCacheEntity = response.second,
                    invoiceOptionsLoading = false,
                    invoiceOptionsError = null,
                )
                onReady(true)
            } catch (error: Exception) {
                // Only the exception class name is logged; the message and response data are left
                // out of logcat.
                Log.w("ShamelInvoiceOptions", "Invoice options failed (${error.javaClass.simpleName})")
                _state.value = _state.value.copy(
                    loading = false,
                    errorMessage = friendly(error),
                    invoiceOptionsLoading = false,
                    invoiceOptionsError = friendly(error),
                )
                onReady(false)
            }
        }
    }

    /**
     * Loads only for a warehouse that is already in warehouseOptions, so an id from a previous
     * branch or an unloaded list is ignored without any message.
     */
    fun loadInvoiceProductsForWarehouse(
        session: NativeSession,
        purchase: Boolean,
        warehouseId: String,
        online: Boolean,
    ) {
        if (_state.value.warehouseOptions.any { it.first == warehouseId }) {
            viewModelScope.launch {
                loadInvoiceProducts(session, purchase, warehouseId, online)
            }
        }
    }

    /**
     * Refreshes the inventory of one selected warehouse from the server.
     */
    fun refreshDistributionInventory(session: NativeSession, warehouseId: String) {
        // Offline returns without any state change or message, unlike the other online-only
        // actions, which raise an error.
        if (!hasNetworkConnectivity()) return
        _state.value = _state.value.copy(loading = true, errorMessage = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { refreshVehicleInventory(session, warehouseId) }
                _state.value = _state.value.copy(loading = false)
            } catch (error: Exception) {
                _state.value = _state.value.copy(loading = false, errorMessage = friendly(error))
            }
        }
    }

    /**
     * Submits through save. The offline branch queues a local draft, and the online branch accepts
     * the invoice only when the server's response maps to a known disposition.
     */
    fun submitInvoice(session: NativeSession, entity: String, payload: JSONObject, operationId: String, onlineOnly: Boolean = false, distributionPointId: String? = null, onComplete: (Boolean) -> Unit) {
        save(onComplete) {
            // Offline, vehicle sales (onlineOnly) and every non-sales entity are refused. Only
            // "sales-invoices" is queued, and the message tells whether the chosen payment method
            // needs later review.
            if (!hasNetworkConnectivity()) {
                if (onlineOnly) throw IllegalStateException("بيع المركبة يتطلب اتصالًا مباشرًا؛ لم تُنشأ فاتورة محلية")
                if (entity != "sales-invoices") throw IllegalStateException("إصدار فاتورة الشراء يتطلب اتصالًا مباشرًا")
                withContext(Dispatchers.IO) { queueSalesInvoiceDraft(session, payload, distributionPointId) }
                _state.value = _state.value.copy(successMessage = if (payload.optString("paymentMethod") == "sham_cash")
                    "حُفظت الفاتورة محليًا للمراجعة؛ تحويل شام كاش غير متحقق منه ولم يُسجل قبضًا أو دينًا مؤكدًا"
                else "حُفظت الفاتورة محليًا بانتظار المزامنة؛ لم يؤكدها الخادم بعد")
                // Leaves the block normally, so save reports true for a queued draft even though
                // the server has not confirmed it.
                return@save
            }
            val response = withContext(Dispatchers.IO) { submitInvoiceResponse(session, entity, payload, operationId) }
            val responseInvoiceId = response.json.optJSONObject("invoice")?.optString("id")
            // The disposition is derived from the status, the returned invoice id and the
            // approvalRequired flag, so a successful HTTP status alone is not enough to count as
            // confirmed.
            when (invoiceResponseDisposition(response.status, responseInvoiceId, response.json.optBoolean("approvalRequired"))) {
                com.dalvara.app.domain.invoice.InvoiceResponseDisposition.PENDING_APPROVAL -> {
                    _state.value = _state.value.copy(successMessage = "أُرسلت الفاتورة للموافقة؛ لم تُعتمد بعد")
                }
                com.dalvara.app.domain.invoice.InvoiceResponseDisposition.CONFIRMED -> {
                    // Read with getJSONObject, so a missing invoice throws JSONException into
                    // save's catch before anything is cached.
                    val created = response.json.getJSONObject("invoice")
                    withContext(Dispatchers.IO) { cacheConfirmedInvoice(session, entity, created) }
                    _state.value = _state.value.copy(successMessage = "تم استلام تأكيد الخادم للفاتورة")
                }
                com.dalvara.app.domain.invoice.InvoiceResponseDisposition.INVALID -> {
                    // A non-success status surfaces the server's text. A success status with no
                    // usable invoice becomes an IllegalStateException, so save reports false
                    // either way.
                    if (!response.successful) throw ApiException(response.status, response.safeApiMessage("تعذر إصدار الفاتورة"))
                    throw IllegalStateException("لم يُرجع الخادم فاتورة مؤكدة؛ لم نعرض العملية على أنها مكتملة")
                }
            }
            val refreshSection = if (entity == "sales-invoices") MobileSection.SALES else MobileSection.PURCHASES
            withContext(Dispatchers.IO) { refreshAfterInvoice(session, entity) }
            // refresh launches its own coroutine, so save reports completion without waiting for
            // the reloaded list.
            refresh(session, refreshSection)
        }
    }

    /**
     * Clears both destination lists before loading, so a failed load never leaves an older
     * branch's cashboxes selectable.
     */
    fun loadPaymentOptions(session: NativeSession, onReady: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                paymentCashboxes = emptyList(),
                paymentBankAccounts = emptyList(),
                paymentOptionsLoading = true,
                paymentOptionsError = null,
            )
            try {
                // Each request is wrapped on its own, so one failing still lets the other's
                // destinations load. The load fails only when neither gives a successful response.
                val cashboxesResult = runCatching { withContext(Dispatchers.IO) { loadPaymentCashboxes(session) } }
                val bankResult = runCatching { withContext(Dispatchers.IO) { loadPaymentBankAccounts(session) } }
                val cashboxesResponse = cashboxesResult.getOrNull()?.takeIf { it.successful }
                val banksResponse = bankResult.getOrNull()?.takeIf { it.successful }
                // The first thrown exception wins, cashboxes before banks. Without one, an
                // ApiException carries the first non-success status, or 502. For example,
                // cashboxes returning 500 while banks throw IOException rethrows the IOException.
                if (cashboxesResponse == null && banksResponse == null) {
                    throw cashboxesResult.exceptionOrNull()
                        ?: bankResult.exceptionOrNull()
                        ?: ApiException(cashboxesResult.getOrNull()?.status ?: bankResult.getOrNull()?.status ?: 502,
                            cashboxesResult.getOrNull()?.safeApiMessage("تعذر تحميل جهات الدفع")
                                ?: bankResult.getOrNull()?.safeApiMessage("تعذر تحميل جهات الدفع")
                            ?: "تعذر تحميل جهات الدفع")
                }
                val cashboxesArray = cashboxesResponse?.json?.optJSONArray("cashboxes")
                val cashboxes = buildList {
                    for (index in 0 until (cashboxesArray?.length() ?: 0)) {
                        val item = cashboxesArray?.optJSONObject(index) ?: continue
                        // Each continue inside the arguments skips the whole entry, so a cashbox
                        // is kept only when id, name and currency are all non-blank.
                        add(Triple(item.optString("id").takeIf { it.isNotBlank() } ?: continue,
                            item.optString("name").takeIf { it.isNotBlank() } ?: continue,
                            item.optString("currency").takeIf { it.isNotBlank() } ?: continue))
                    }
                }
                val banksArray = banksResponse?.json?.optJSONArray("bankAccounts")
                val bankAccounts = buildList {
                    for (index in 0 until (banksArray?.length() ?: 0)) {
                        val item = banksArray?.optJSONObject(index) ?: continue
                        val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                        // The label joins the trimmed bank and account names, with blanks and
                        // duplicates dropped: "A" and "B" give "A · B", and "A" and "A" give "A".
                        // An entry with an empty label or blank currency is skipped.
                        listOf(item.optString("bankName").trim(), item.optString("accountName").trim())
                            .filter { it.isNotBlank() }.distinct().joinToString(" · ")
                            .takeIf(String::isNotBlank)?.let { name ->
                                item.optString("currency").takeIf { it.isNotBlank() }?.let { currency ->
                                    add(Triple(id, name, currency))
                                }
                            }
                    }
                }
                // Both lists are written together, and a missing or failed side stays empty.
                _state.value = _state.value.copy(
                    paymentOptionsLoading = false,
                    paymentOptionsError = null,
                    paymentCashboxes = cashboxes,
                    paymentBankAccounts = bankAccounts,
                )
                onReady(true)
            } catch (error: Exception) {
                Log.w("ShamelPaymentOptions", "Payment destinations failed (${error.javaClass.simpleName})")
                _state.value = _state.value.copy(
                    paymentCashboxes = emptyList(),
                    paymentBankAccounts = emptyList(),
                    paymentOptionsLoading = false,
                    paymentOptionsError = friendly(error),
                )
                onReady(false)
            }
        }
    }

    /**
     * Returns the launched Job. Strict getJSONArray and getString mean one malformed warehouse
     * fails the whole load through friendly, and the current options are left as they were.
     */
    fun loadRoasteryOptions(session: NativeSession) = viewModelScope.launch {
        try {
            val response = withContext(Dispatchers.IO) { loadInvoiceWarehousesResponse(session) }
            if (!response.successful) throw ApiException(response.status, response.safeApiMessage("تعذر تحميل المستودعات"))
            val array = response.json.getJSONArray("warehouses")
            _state.value = _state.value.copy(warehouseOptions = (0 until array.length()).map {
                val item = array.getJSONObject(it); item.getString("id") to item.getString("name")
            })
        } catch (error: Exception) { _state.value = _state.value.copy(errorMessage = friendly(error)) }
    }

    /**
     * Online-only and returns save's Job. The callback is true only when the server accepted the
     * order and the roastery refresh did not throw.
     */
    fun submitRoasteryOrder(session: NativeSession, mixing: Boolean, payload: JSONObject, operationId: String, onComplete: (Boolean) -> Unit) = save(onComplete) {
        if (!hasNetworkConnectivity()) throw IllegalStateException("هذه العملية تتطلب اتصالًا مباشرًا")
        val response = withContext(Dispatchers.IO) { submitRoasteryOrderResult(session, mixing, payload, operationId) }
        if (!response.successful) throw ApiException(response.status, response.safeApiMessage("تعذر اعتماد العملية"))
        // Runs before the success message, so an exception here reaches save's catch and no
        // success message is set.
        withContext(Dispatchers.IO) { refreshRoastery(session) }
        _state.value = _state.value.copy(successMessage = "تم اعتماد العملية من الخادم")
    }

    /**
     * Uses its own launch instead of save so the callback reports whether the server confirmed the
     * posting, not whether the coroutine finished.
     */
    fun recordPayment(session: NativeSession, entity: String, invoiceId: String, payload: JSONObject, operationId: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            if (_state.value.saving) { onComplete(false); return@launch }
            // Any earlier approval notice is cleared, so a stale pending notice cannot stay beside
            // the new attempt's result.
            _state.value = _state.value.copy(saving = true, errorMessage = null, paymentApprovalNotice = null)
            var postingConfirmed = false
            try {
                if (!hasNetworkConnectivity()) throw IllegalStateException("تسجيل الدفعات يتطلب اتصالًا مباشرًا")
                val response = withContext(Dispatchers.IO) { recordPaymentResponse(session, entity, invoiceId, payload, operationId) }
                // Sales confirmations carry a top-level paymentId, while purchase confirmations
                // carry payment.id. The helper weighs whichever fits the entity.
                val disposition = invoicePaymentResponseDisposition(
                    entity = entity,
                    status = response.status,
                    success = response.json.optBoolean("success"),
                    approvalRequired = response.json.optBoolean("approvalRequired"),
                    salesPaymentId = response.json.optString("paymentId").takeIf(String::isNotBlank),
                    purchasePaymentId = response.json.optJSONObject("payment")?.optString("id")?.takeIf(String::isNotBlank),
                )
                // Set before branching, so a later failure in the refresh still reports the
                // confirmed posting to the caller.
                postingConfirmed = paymentDispositionConfirmsPosting(disposition)
                when (disposition) {
                    com.dalvara.app.domain.invoice.InvoicePaymentResponseDisposition.NOT_CONFIRMED ->
                        throw ApiException(
                            response.status.takeIf { it !in 200..299 } ?: 502,
                            response.safeApiMessage("لم يرجع الخادم دفعة مؤكدة؛ لم نعرض الفاتورة كمدفوعة"),
                        )
                    // paymentApprovalPendingInvoiceId marks the invoice whose payment awaits approval. The
                    // CONFIRMED branch clears it.
                    com.dalvara.app.domain.invoice.InvoicePaymentResponseDisposition.APPROVAL_PENDING ->
                        _state.value = _state.value.copy(paymentApprovalPendingInvoiceId = invoiceId, paymentApprovalNotice = "طلب الدفعة بانتظار موافقة الإدارة. لم تُسجّل الدفعة ولم يتغير رصيد الفاتورة؛ لا تعِد إرسالها الآن.")
                    com.dalvara.app.domain.invoice.InvoicePaymentResponseDisposition.CONFIRMED -> {
                        _state.value = _state.value.copy(paymentApprovalPendingInvoiceId = null, paymentApprovalNotice = null, successMessage = "تم تأكيد الدفعة من الخادم")
                        val refreshSection = if (entity == "sales-invoices") MobileSection.SALES else MobileSection.PURCHASES
                        // The page reload runs on IO first. refresh then relaunches the section
                        // list without waiting.
                        withContext(Dispatchers.IO) { recordPaymentPage(session, entity) }
                        refresh(session, refreshSection)
                    }
                }
            } catch (error: Exception) {
                _state.value = _state.value.copy(errorMessage = friendly(error))
            } finally {
                // Always clears saving and calls back exactly once, on success, refusal and error
                // alike.
                _state.value = _state.value.copy(saving = false)
                onComplete(postingConfirmed)
            }
        }
    }

    /**
     * Collects customer debt online only; offline use throws without recording a local operation.
     */
    fun collectCustomerDebt(
        session: NativeSession,
        customerId: String,
        payload: JSONObject,
        operationId: String,
        onComplete: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            // Shares the saving flag with the other writes, so a debt collection cannot start
            // while another submission is in flight.
            if (_state.value.saving) { onComplete(false); return@launch }
            _state.value = _state.value.copy(saving = true, errorMessage = null, customerCollectionApprovalNotice = null)
            var confirmed = false
            try {
                if (!hasNetworkConnectivity()) {
                    throw IllegalStateException("تحصيل دين العميل يتطلب اتصالًا مباشرًا؛ لم تُسجل عملية محلية")
                }
                // The permission is checked locally before any request. A missing customers entry
                // counts as no permissions.
                if ("collect" !in session.permissions["customers"].orEmpty()) {
                    throw ApiException(403, "لا تملك صلاحية تحصيل ديون العملاء")
                }
                val response = withContext(Dispatchers.IO) {
                    recordCustomerDebtPaymentResponse(session, customerId, payload, operationId)
                }
                // Only a 202 with approvalRequired is treated as pending. return@launch still runs
                // finally, so the callback gets false and saving is cleared.
                if (response.status == 202 && response.json.optBoolean("approvalRequired")) {
                    val message = response.json.optString("message")
                        .ifBlank { "طلب التحصيل بانتظار اعتماد الإدارة؛ لم يتغير الرصيد بعد." }
                    _state.value = _state.value.copy(customerCollectionApprovalPendingId = customerId, customerCollectionApprovalNotice = message)
                    return@launch
                }
                val paymentId = response.json.optString("paymentId").takeIf(String::isNotBlank)
                // Confirmation needs both a success status and a non-blank paymentId. Otherwise a
                // non-2xx status is kept and a 2xx becomes 502.
                if (!response.successful || paymentId == null) {
                    throw ApiException(
                        response.status.takeIf { it !in 200..299 } ?: 502,
                        response.safeApiMessage("لم يؤكد الخادم تسجيل التحصيل؛ لم نعرض العملية على أنها تمت"),
                    )
                }
                confirmed = true
                _state.value = _state.value.copy(customerCollectionApprovalPendingId = null, customerCollectionApprovalNotice = null, successMessage = "أكد الخادم تحصيل دين العميل")
                // The refresh runs after the confirmation has been recorded, and its failure is
                // dropped, so it cannot turn a confirmed collection into an error.
                runCatching { withContext(Dispatchers.IO) { refreshCustomersForDebt(session) } }
            } catch (error: Exception) {
                _state.value = _state.value.copy(errorMessage = friendly(error))
            } finally {
                _state.value = _state.value.copy(saving = false)
                onComplete(confirmed)
            }
        }
    }

    /** Online-only opening debt. */
    fun recordCustomerOpeningBalance(
        session: NativeSession,
        customerId: String,
        payload: JSONObject,
        operationId: String,
        onComplete: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            if (_state.value.saving) { onComplete(false); return@launch }
            _state.value = _state.value.copy(saving = true, errorMessage = null)
            var confirmed = false
            try {
                if (!hasNetworkConnectivity()) {
                    throw IllegalStateException("تسجيل الدين السابق يحتاج اتصالًا مباشرًا؛ لم تُنشأ حركة محلية")
                }
                // Opening balances need the "edit" customer permission, not "collect".
                if ("edit" !in session.permissions["customers"].orEmpty()) {
                    throw ApiException(403, "لا تملك صلاحية تسجيل رصيد افتتاحي للعميل")
                }
                val response = withContext(Dispatchers.IO) {
                    customerOpeningBalanceResponse(session, customerId, payload, operationId)
                }
                val entryId = response.json.optJSONObject("entry")?.optString("id").orEmpty()
                // The server must return a non-blank entry.id. A 2xx without one is reported as
                // 502 and the callback receives false.
                if (!response.successful || entryId.isBlank()) {
                    throw ApiException(
                        response.status.takeIf { it !in 200..299 } ?: 502,
                        response.safeApiMessage("لم يؤكد الخادم تسجيل الدين؛ لم نعرضه على أنه محفوظ"),
                    )
                }
                confirmed = true
                _state.value = _state.value.copy(successMessage = "أكد الخادم تسجيل الدين السابق ضمن ذمم العميل")
                // Refresh failures are ignored for the same reason as after debt collection: the
                // entry is already confirmed.
                runCatching { withContext(Dispatchers.IO) { refreshCustomerPages(session) } }
            } catch (error: Exception) {
                _state.value = _state.value.copy(errorMessage = friendly(error))
            } finally {
                _state.value = _state.value.copy(saving = false)
                onComplete(confirmed)
            }
        }
    }

    fun archiveConflict(session: NativeSession, operation: PendingOperationEntity) {
        // Runs on IO, and any failure is discarded without touching state, so the UI gets no
        // message either way.
        viewModelScope.launch(Dispatchers.IO) { runCatching { repository.archiveConflict(session, operation.localOperationId) } }
    }

    /**
     * Retries a server-approved invoice by its local operation id.
     */
    fun retryServerApprovedInvoice(session: NativeSession, operation: PendingOperationEntity) {
        // Errors are written to state from the IO dispatcher. MutableStateFlow accepts value
        // writes from any thread.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { repository.retryServerApprovedInvoice(session, operation.localOperationId) }
                .onFailure { error ->
                    _state.value = _state.value.copy(errorMessage = friendly(error))
                }
        }
    }

    /**
     * Single-flight wrapper: onComplete fires exactly once, false when another save is running or
     * block throws, true otherwise. Exceptions leave a friendly message, and Throwables that are
     * not Exceptions report false and are rethrown.
     */
    private fun save(onComplete: (Boolean) -> Unit, block: suspend () -> Unit): Job =
        viewModelScope.launch {
            if (_state.value.saving) { onComplete(false); return@launch }
            _state.value = _state.value.copy(saving = true, errorMessage = null)
            try {
                block()
                _state.value = _state.value.copy(saving = false)
            } catch (error: Exception) {
                // return@launch skips the trailing onComplete(true), so a failure is never also
                // reported as success.
                _state.value = _state.value.copy(saving = false, errorMessage = friendly(error)); onComplete(false); return@launch
            } catch (error: Throwable) {
                onComplete(false); throw error
            }
            onComplete(true)
        }

    /**
     * Branches are tested in order, so an error matching several types takes the first. Typed
     * server, draft and state errors pass their own text through, and every other error gets fixed
     * text.
     */
    internal fun friendly(error: Throwable): String = when (error) {
        is ApiException -> error.message
        is OfflineDraftException -> error.message
        is IOException -> "تعذر الاتصال بالخادم لتحميل خيارات التحصيل. تحقق من الاتصال ثم أعد المحاولة."
        is IllegalStateException -> error.message.orEmpty().takeIf { it.isNotBlank() }
            ?: "استجابة الخادم لخيارات التحصيل غير مكتملة. أعد المحاولة."
        is JSONException -> "تعذر قراءة خيارات التحصيل من الخادم. أعد المحاولة."
        else -> "تعذر إكمال العملية. تحقق من الاتصال، وستبقى البيانات المحلية محفوظة عند توفرها."
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun diagnosticFriendly(error: Exception, diagnosticCode: String): String = friendly(error)

    /** The server's "error" text, unless it is blank or the literal "null". */
    internal fun ApiResult.safeApiMessage(fallback: String): String =
        json.optString("error").takeIf { it.isNotBlank() && it != "null" } ?: fallback

    /** True only for an active network that is internet-capable and validated. */
    private fun hasNetworkConnectivity(): Boolean = try {
        // A connected network that is not validated, for example one behind a captive portal,
        // gives false, so online-only actions refuse and refresh stays on cache. Any exception
        // while querying also gives false.
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Exception) {
        false
    }

    /**
     * Passes the application context so the ViewModel never holds an Activity. Any other requested
     * class fails require with IllegalArgumentException.
     */
    class Factory(private val context: Context, private val repository: NativeRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(NativeErpViewModel::class.java)) { "Unknown ViewModel" }
            return NativeErpViewModel(context.applicationContext, repository) as T
        }
    }
}
