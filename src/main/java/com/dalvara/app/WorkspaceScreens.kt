/*
 * Provides several screens of the home shell: the sync centre, vehicle distribution, the roastery
 * with its order form, and the owner's mobile settings. Each screen observes cached data as flows
 * from the ERP repository, either a cached collection read by a cache key or the queued
 * operations, and collects them into Compose state. Stored payloads are JSON strings parsed with
 * org.json, and fields are read with safeString. Changes go through view model methods, or for
 * settings through a coroutine save that reports back through shared busy and error holders.
 * Actions that need the server are disabled while offline.
 */
package com.dalvara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvara.app.ComposableSingletonsNativeAppPresentation as Singletons
import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.ProductQuery
import com.dalvara.app.data.sync.NativeSyncScheduler
import com.dalvara.app.ui.navigation.MobileSection
import com.dalvara.app.ui.viewmodel.NativeErpViewModel
import com.dalvara.app.ui.viewmodel.NativeSessionViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Display labels for the status codes of queued operations; a status missing from this map is
 * shown as its raw code.
 */
private val OPERATION_STATUS_LABELS = mapOf(
    "DRAFT" to "مسودة",
    "PENDING" to "بانتظار المزامنة",
    "SYNCING" to "قيد الإرسال",
    "SYNCED" to "تمت المزامنة",
    "FAILED" to "فشل الإرسال وسيُعاد",
    "REQUIRES_AUTH" to "يلزم تسجيل الدخول",
    "CONFLICT" to "تعارض مع الخادم",
    "REJECTED" to "رفضها الخادم",
    "REQUIRES_REVIEW" to "بانتظار الاعتماد",
    "DISCARDED" to "أُرشفت",
)

/** The sync centre: the queued operations of this account, sync now, retry an approved invoice, archive a conflict. */
@Composable
internal fun SyncCentreScreen(session: NativeSession, erpViewModel: NativeErpViewModel, online: Boolean) {
    val context = LocalContext.current
    // remember(session) keeps one flow per session, so recomposition does not subscribe again; the
    // list is empty until the first emission.
    val operations by remember(session) { erpViewModel.repository.observeOperations(session) }.collectAsState(emptyList())
    // Set from inside a row to ask for archiving; while it is non-null, the confirmation dialog
    // below is shown.
    val archiveTarget = remember { mutableStateOf<PendingOperationEntity?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // Available only when online; it just requests a scheduled sync for this tenant, user
            // and branch and does not wait for the result.
            Button(
                enabled = online,
                onClick = { NativeSyncScheduler.request(context, session.tenantId, session.userId, session.branchId) },
                content = Singletons.syncNowButtonContent,
            )
        }
        if (operations.isEmpty()) item { EmptyMessage("لا توجد عمليات محفوظة على هذا الجهاز") }
        // Rows are keyed by local operation id, so each row keeps its identity as statuses change
        // and operations are added or removed.
        items(operations.size, key = { operations[it].localOperationId }) { index ->
            val operation = operations[index]
            // A payload that fails to parse becomes an empty object, so the row still renders with
            // the fallback title.
            val payload = runCatching { JSONObject(operation.payloadJson) }.getOrDefault(JSONObject())
            // The title falls back from fullName to customerName to the first 8 characters of the
            // local id; for example, id 3f2a9c1e-77b0-… with neither name gives the title عملية
            // followed by 3f2a9c1e.
            val title = payload.safeString("fullName").ifBlank { payload.safeString("customerName") }
                .ifBlank { "عملية ${operation.localOperationId.take(8)}" }
            Card(Modifier.fillMaxWidth()) {
                SyncCenterEntityContent(
                    title,
                    operation,
                    OPERATION_STATUS_LABELS[operation.status] ?: operation.status,
                    online,
                    { erpViewModel.retryServerApprovedInvoice(session, it) },
                    archiveTarget,
                    Singletons.retryApprovedInvoiceLabel,
                    Singletons.archiveConflictLabel,
                )
            }
        }
    }
    // The conflict is archived only from the confirm button; both buttons and a dismissal clear
    // the target, which closes the dialog.
    archiveTarget.value?.let { operation ->
        AlertDialog(
            onDismissRequest = { archiveTarget.value = null },
            confirmButton = {
                TextButton(onClick = { erpViewModel.archiveConflict(session, operation); archiveTarget.value = null }, content = Singletons.confirmArchiveLabel)
            },
            dismissButton = { TextButton(onClick = { archiveTarget.value = null }, content = Singletons.archiveCancelLabel) },
            title = Singletons.archiveDialogTitle,
            text = Singletons.archiveDialogText,
        )
    }
}

/** Distribution: the sales points, the selected vehicle's projected stock, and a sale from it. */
@Composable
internal fun DistributionScreen(session: NativeSession, erpViewModel: NativeErpViewModel, online: Boolean, onSell: (InvoiceEditorRequest) -> Unit) {
    // Sales points come from the cache key "sales-points"; queued operations are observed so
    // pending sales can be counted against vehicle stock.
    val points by remember(session) { erpViewModel.repository.observe(session, "sales-points") }.collectAsState(emptyList())
    val operations by remember(session) { erpViewModel.repository.observeOperations(session) }.collectAsState(emptyList())
    // The point selection uses plain remember and is not keyed on session.
    var selectedPointId by remember { mutableStateOf<String?>(null) }
    var selectedPoint by remember { mutableStateOf<JSONObject?>(null) }
    // Blank when no point is selected or the selected point has no warehouseId.
    val warehouseId = selectedPoint?.safeString("warehouseId").orEmpty()
    // Keyed on session and warehouseId, so selecting another point switches to the product cache
    // key of that point's warehouse.
    val stock by remember(session, warehouseId) { erpViewModel.repository.observe(session, ProductQuery(warehouseId = warehouseId).cacheKey()) }
        .collectAsState(emptyList())
    // Each queued operation is mapped to a sales-invoice reservation; operations that give null
    // are dropped. The result is passed to every stock row along with the point.
    val reservations = operations.mapNotNull(erpViewModel.repository::salesInvoiceReservation)
    // Remembered per session, so the same lambda instance is reused. It records the chosen point
    // and asks the view model to refresh that point's warehouse inventory.
    val onSelectPoint = remember(session) {
        { record: com.dalvara.app.data.local.CachedRecordEntity, point: JSONObject ->
            selectedPointId = record.recordId
            selectedPoint = point
            erpViewModel.refreshDistributionInventory(session, point.safeString("warehouseId"))
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (points.isEmpty()) item { EmptyMessage("لا توجد نقاط بيع متاحة") }
        items(points.size, key = { points[it].recordId }) { DistributionItemsContent(points, selectedPointId, onSelectPoint).invoke(this, it) }
        selectedPoint?.let { point ->
            item {
                // A sale needs a connection and a warehouse; the request is a sale, not a
                // purchase, and carries the warehouse and point id.
                Button(
                    enabled = online && warehouseId.isNotBlank(),
                    onClick = { onSell(InvoiceEditorRequest(false, warehouseId, selectedPointId)) },
                ) { Text("بيع من المركبة") }
            }
            items(stock.size, key = { stock[it].recordId }) { DistributionWorkspaceItem(stock, point, reservations, online).invoke(this, it) }
        }
    }
}

/** Roastery: the snapshot of orders, and the forms of a roast order and a blend. */
@Composable
internal fun RoasteryScreen(session: NativeSession, erpViewModel: NativeErpViewModel, online: Boolean) {
    val erpState by erpViewModel.state.collectAsState()
    val snapshot by remember(session) { erpViewModel.repository.observe(session, "roastery") }.collectAsState(emptyList())
    // Three states: null shows no form, false shows the roast order form, true shows the blend
    // form.
    var mixing by remember { mutableStateOf<Boolean?>(null) }
    // Refreshes the roastery section once each time the session changes.
    LaunchedEffect(session) { erpViewModel.refresh(session, MobileSection.ROASTERY) }
    // Only the first cached snapshot record is used; a missing record or unparsable JSON gives
    // null, and both lists then show the empty message.
    val data = snapshot.firstOrNull()?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = online, onClick = { mixing = false }, content = Singletons.roastOrderLabel)
            OutlinedButton(enabled = online, onClick = { mixing = true }, content = Singletons.newBlendLabel)
        }
        erpState.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.tertiary) }
        erpState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        listOf("productionOrders" to "أوامر التحميص", "mixingOrders" to "الخلطات").forEach { (key, label) ->
            Text(label, fontWeight = FontWeight.SemiBold)
            // A missing array is treated as empty; entries that are not JSON objects are skipped
            // by optJSONObject.
            val orders = data?.optJSONArray(key) ?: JSONArray()
            if (orders.length() == 0) EmptyMessage("لا توجد أوامر")
            (0 until orders.length()).mapNotNull(orders::optJSONObject).forEach { order ->
                Card(Modifier.fillMaxWidth()) {
                    // Non-blank fields are joined with " · "; for example, orderNumber R-12, a
                    // blank date, status open and warehouse Main give "R-12 · open · Main".
                    Text(
                        listOf(order.safeString("orderNumber"), order.safeString("date"), order.safeString("status"), order.safeString("warehouseName"))
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
    }
    // The form dialog is drawn outside the column; closing it resets mixing to null, which removes
    // the dialog.
    mixing?.let { RoasteryOrderForm(session, it, erpViewModel) { mixing = null } }
}

/**
 * Dialog that collects a warehouse, input products with quantities and an output product, builds a
 * JSON payload and submits it as a roast order or a blend.
 */
@Composable
private fun RoasteryOrderForm(session: NativeSession, mixing: Boolean, erpViewModel: NativeErpViewModel, onClose: () -> Unit) {
    val erpState by erpViewModel.state.collectAsState()
    // Generated once per open form and sent both inside the payload and as an argument, so
    // repeated submits from the same dialog carry the same id.
    val operationId = remember { UUID.randomUUID().toString() }
    var warehouseId by remember { mutableStateOf("") }
    // The product choices follow the selected warehouse; while none is selected, this observes the
    // cache key of a query with a blank warehouseId.
    val products by remember(session, warehouseId) { erpViewModel.repository.observe(session, ProductQuery(warehouseId = warehouseId).cacheKey()) }.collectAsState(emptyList())
    // Each option is a (recordId, name) pair; the name falls back to nameAr when name is blank.
    val productOptions = products.map { it.recordId to JSONObject(it.payloadJson).let { p -> p.safeString("name").ifBlank { p.safeString("nameAr") } } }
    // Inventory for the chosen warehouse is refreshed each time the choice changes, but not while
    // it is blank.
    LaunchedEffect(warehouseId) { if (warehouseId.isNotBlank()) erpViewModel.refreshDistributionInventory(session, warehouseId) }
    // A blend gets two component rows and a roast gets one; each row is a pair of product-id and
    // quantity holders.
    val inputs = remember { List(if (mixing) 2 else 1) { mutableStateOf("") to mutableStateOf("") } }
    var outputId by remember { mutableStateOf("") }
    var outputQuantity by remember { mutableStateOf("") }
    // Loads the roastery choices, such as warehouseOptions, once when the form opens.
    LaunchedEffect(Unit) { erpViewModel.loadRoasteryOptions(session) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                enabled = !erpState.saving && warehouseId.isNotBlank() && outputId.isNotBlank() && inputs.all { (id, quantity) -> id.value.isNotBlank() && quantity.value.toBigDecimalOrNull() != null },
                onClick = {
                    val payload = JSONObject().put("warehouseId", warehouseId).put("outputProductId", outputId).put("operationId", operationId)
                    outputQuantity.takeIf { it.isNotBlank() }?.let { payload.put("outputQuantity", it) }
                    if (mixing) {
                        // A blend sends a components array of {productId, quantity}; a roast sends
                        // the first row as inputProductId and inputQuantity. Quantities are sent
                        // as strings.
                        payload.put("components", JSONArray(inputs.map { (id, quantity) -> JSONObject().put("productId", id.value).put("quantity", quantity.value) }))
                    } else {
                        payload.put("inputProductId", inputs[0].first.value).put("inputQuantity", inputs[0].second.value)
                    }
                    erpViewModel.submitRoasteryOrder(session, mixing, payload, operationId) { ok -> if (ok) onClose() }
                },
            ) { if (erpState.saving) CircularProgressIndicator() else Text("اعتماد") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("إلغاء") } },
        title = { Text(if (mixing) "خلطة جديدة" else "أمر تحميص") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Picker("المستودع", erpState.warehouseOptions, warehouseId) { warehouseId = it }
                inputs.forEachIndexed { index, (id, quantity) ->
                    Picker(if (mixing) "المكوّن ${index + 1}" else "الصنف الخام", productOptions, id.value) { id.value = it }
                    OutlinedTextField(quantity.value, { quantity.value = it }, label = { Text("الكمية") }, singleLine = true)
                }
                Picker("الناتج", productOptions, outputId) { outputId = it }
                OutlinedTextField(outputQuantity, { outputQuantity = it }, label = { Text("كمية الناتج") }, singleLine = true)
                erpState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Arabic display labels keyed by section id, passed to the settings rows below.
 */
internal val SECTION_LABELS = mapOf(
    "dashboard" to "الرئيسية",
    "sales" to "المبيعات",
    "purchases" to "المشتريات",
    "invoices" to "الفواتير",
    "products" to "المنتجات",
    "inventory" to "التخزين والمستودعات",
    "inventory-movements" to "حركات المخزون",
    "customers" to "العملاء",
    "suppliers" to "الموردون",
    "cashbox" to "الصناديق النقدية",
    "debts" to "ذمم الأشخاص",
    "distribution" to "التوزيع ومخزون المركبة",
    "reports" to "التقارير والذمم",
    "roastery" to "عمليات المحمصة",
)

/** The owner's mobile workspace settings: sections and their order, home shortcuts, dashboard cards. */
@Composable
internal fun MobileSettingsScreen(session: NativeSession, sessionViewModel: NativeSessionViewModel, selected: MutableState<MobileSection>) {
    val scope = rememberCoroutineScope()
    val available = session.mobileWorkspaceAvailableSections
    // Starts from the saved section order, or from every available section when none is saved;
    // these holders are keyed on session, so an updated session reloads them.
    val sections = remember(session) { mutableStateOf(session.mobileWorkspaceSectionOrder ?: available) }
    val shortcuts = remember(session) { mutableStateOf(session.mobileHomeShortcuts) }
    val primaryAction = remember(session) { mutableStateOf(session.mobilePrimaryAction) }
    val cards = remember(session) { mutableStateOf(session.mobileDashboardCards) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Chosen sections come first in their order, then the available ones not chosen; for example,
    // chosen [sales, products] with available [dashboard, sales, products, roastery] gives [sales,
    // products, dashboard, roastery].
    val sectionRows = sections.value + available.filterNot { it in sections.value }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { TextButton(onClick = { selected.value = MobileSection.MORE }, content = Singletons.settingsBackLabel) }
        item(content = Singletons.visibleSectionsHeader)
        items(sectionRows.size) { SectionCardItem(sectionRows, sections, busy.value, SECTION_LABELS).invoke(this, it) }
        item(content = Singletons.homeShortcutsHeader)
        items(session.mobileWorkspaceAvailableShortcuts.size) { index ->
            val id = session.mobileWorkspaceAvailableShortcuts[index]
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each available shortcut can be toggled; only shortcuts that are turned on get a
                // button to make them the primary action.
                Checkbox(checked = id in shortcuts.value, onCheckedChange = ShortcutToggle(id, shortcuts, primaryAction), enabled = !busy.value)
                // A shortcut id with no entry in SHORTCUT_LABELS is shown as the raw id.
                Text(SHORTCUT_LABELS[id] ?: id, modifier = Modifier.weight(1f))
                if (id in shortcuts.value) {
                    TextButton(onClick = SetPrimaryAction(id, primaryAction), enabled = !busy.value) { PrimaryButtonLabel(id, primaryAction)(this) }
                }
            }
        }
        item(content = Singletons.dashboardCardsHeader)
        items(session.mobileWorkspaceAvailableDashboardCards.size) {
            CardListItem(session.mobileWorkspaceAvailableDashboardCards, busy.value, cards, CARD_LABELS).invoke(this, it)
        }
        item {
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // Saving marks busy and clears the error, then sends only the chosen sections, not the
            // appended unchosen rows. primaryAction is added only when one is set, and
            // saveWorkspace runs in a coroutine with the error and busy holders.
            Button(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    error.value = ""
                    val payload = JSONObject()
                        .put("sections", JSONArray(sections.value))
                        .put("homeShortcuts", JSONArray(shortcuts.value))
                        .put("dashboardCards", JSONArray(cards.value))
                    primaryAction.value?.let { payload.put("primaryAction", it) }
                    scope.launch { saveWorkspace(sessionViewModel::updateSession, sessionViewModel.repository, session, payload, selected, error, busy) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { if (busy.value) CircularProgressIndicator() else Text("حفظ الإعدادات") }
        }
    }
}
