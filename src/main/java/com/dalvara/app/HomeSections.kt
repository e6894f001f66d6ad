package com.dalvara.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvara.app.ComposableSingletonsNativeAppPresentation as Singletons
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.ProductQuery
import com.dalvara.app.data.repository.mobileCollectionCacheKey
import com.dalvara.app.ui.components.ComposableSingletonsShamelBusinessComponents
import com.dalvara.app.ui.components.DashboardQuickAction
import com.dalvara.app.ui.format.amountLabel
import com.dalvara.app.ui.format.businessDetailKey
import com.dalvara.app.ui.navigation.MobileSection
import com.dalvara.app.ui.navigation.canViewSection
import com.dalvara.app.ui.viewmodel.NativeErpViewModel
import org.json.JSONArray
import org.json.JSONObject

/** The list state of the home shell, shared by the section list, the details and the forms. */
internal class HomeListState(
    val selected: MutableState<MobileSection>,
    val searchText: MutableState<String>,
    val productQuery: MutableState<ProductQuery>,
    val detailsTitle: MutableState<String>,
    val detailSourceRecord: MutableState<CachedRecordEntity?>,
    val showDetails: MutableState<Boolean>,
)

/** The cache key under which NativeErpViewModel.refresh stores a section's rows. */
internal fun sectionCacheKey(section: MobileSection, search: String, query: ProductQuery): String = when (section) {
    MobileSection.PRODUCTS, MobileSection.INVENTORY, MobileSection.CUSTOMERS, MobileSection.SUPPLIERS -> mobileCollectionCacheKey(section.apiEntity, search, query)
    MobileSection.REPORTS -> "reports"
    MobileSection.ROASTERY -> "roastery"
    else -> section.apiEntity
}

internal fun homeScreenRecordOpenAction(
    record: CachedRecordEntity,
    erpViewModel: NativeErpViewModel,
    session: NativeSession,
    online: Boolean,
    selected: MutableState<MobileSection>,
    detailsTitle: MutableState<String>,
    detailSourceRecord: MutableState<CachedRecordEntity?>,
    showDetails: MutableState<Boolean>,
) {
    detailsTitle.value = selected.value.label
    detailSourceRecord.value = record
    showDetails.value = true
    erpViewModel.openDetails(session, selected.value, record, online)
}

internal fun homeScreenProductQueryAction(query: ProductQuery, productQuery: MutableState<ProductQuery>) {
    productQuery.value = query
}

@Composable
internal fun homeScreenProductLabel(label: String) {
    Text(label)
}

/** The server's error text for a failed write, or a general one. */
internal fun friendlyError(error: Exception): String =
    error.message?.takeIf { it.isNotBlank() } ?: "تعذر إكمال العملية. أعد المحاولة."

internal fun JSONObject.safeString(key: String): String =
    optString(key).takeIf { it != "null" }.orEmpty()

@JvmName("safeStringOf")
internal fun safeString(json: JSONObject, key: String): String = json.safeString(key)

private val PRODUCT_QUERIES = listOf(
    "الكل" to ProductQuery(),
    "خام" to ProductQuery(stage = "raw"),
    "محمّص" to ProductQuery(stage = "roasted"),
    "مكونات الخلطات" to ProductQuery(ingredients = true),
)

@Composable
internal fun SectionList(
    session: NativeSession,
    list: HomeListState,
    erpViewModel: NativeErpViewModel,
    online: Boolean,
    onNewInvoice: (purchase: Boolean) -> Unit,
) {
    val erpState by erpViewModel.state.collectAsState()
    val section = list.selected.value
    val key = sectionCacheKey(section, list.searchText.value, list.productQuery.value)
    val rows by remember(session, key) { erpViewModel.repository.observe(session, key) }.collectAsState(emptyList())
    var partyEntity by remember { mutableStateOf<String?>(null) }
    var showProductForm by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    LaunchedEffect(session, section, list.searchText.value, list.productQuery.value) {
        erpViewModel.refresh(session, section, list.searchText.value, list.productQuery.value)
    }
    LaunchedEffect(listState, rows, erpState.hasMore, erpState.loading) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { index ->
            loadMoreOnNearEnd(index, erpState.hasMore, erpState.loading, rows, erpViewModel, session, list.selected, list.searchText, list.productQuery)
        }
    }
    val products = section == MobileSection.PRODUCTS || section == MobileSection.INVENTORY
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        OutlinedTextField(
            value = list.searchText.value,
            onValueChange = { list.searchText.value = it },
            label = Singletons.searchFieldLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 6.dp)) {
            if (products) Button(onClick = { showProductForm = true }, content = Singletons.newProductButtonContent)
            if (section == MobileSection.CUSTOMERS) Button(onClick = { partyEntity = "customers" }) { Text("عميل جديد") }
            if (section == MobileSection.SUPPLIERS) Button(onClick = { partyEntity = "suppliers" }) { Text("مورد جديد") }
            if (section == MobileSection.SALES || section == MobileSection.PURCHASES) {
                Button(onClick = { onNewInvoice(section == MobileSection.PURCHASES) }) {
                    Text(if (section == MobileSection.PURCHASES) "فاتورة شراء جديدة" else "فاتورة بيع جديدة")
                }
            }
        }
        if (products && "roastery-operations" in session.enabledModules) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(PRODUCT_QUERIES.size) { HomeScreenProductItemContent(PRODUCT_QUERIES, list.productQuery).invoke(this, it) }
            }
        }
        if (section == MobileSection.INVENTORY) WarehousePicker(session, erpViewModel, online, list.productQuery)
        erpState.errorMessage?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = {
                        erpViewModel.clearError()
                        erpViewModel.refresh(session, section, list.searchText.value, list.productQuery.value)
                    },
                    content = Singletons.listRetryLabel,
                )
            }
        }
        if (erpState.loading && rows.isEmpty()) CircularProgressIndicator(Modifier.padding(16.dp))
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(rows.size, key = { rows[it].recordId }) {
                RecordCardItemContent(rows, list.selected, erpViewModel, session, online, list.detailsTitle, list.detailSourceRecord, list.showDetails)
                    .invoke(this, it)
            }
            if (rows.isEmpty() && !erpState.loading) item { EmptyMessage("لا توجد سجلات") }
        }
    }
    partyEntity?.let { entity ->
        PartyDialog(entity, erpState.saving, erpState.errorMessage, onDismiss = { partyEntity = null }) { payload ->
            erpViewModel.createParty(session, entity, payload, online, list.searchText.value) { ok -> if (ok) partyEntity = null }
        }
    }
    if (showProductForm) {
        RecordFormDialog("صنف جديد", PRODUCT_FIELDS, JSONObject(), erpState.saving, erpState.errorMessage, onDismiss = { showProductForm = false }) { payload ->
            erpViewModel.createProduct(session, payload, list.searchText.value, list.productQuery.value) { ok -> if (ok) showProductForm = false }
        }
    }
}

/** The warehouse a product list is limited to, from the warehouses the account may use. */
@Composable
private fun WarehousePicker(session: NativeSession, erpViewModel: NativeErpViewModel, online: Boolean, productQuery: MutableState<ProductQuery>) {
    val erpState by erpViewModel.state.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    LaunchedEffect(session, online) { erpViewModel.loadWarehouseOptions(session, online) }
    val current = erpState.warehouseOptions.firstOrNull { it.first == productQuery.value.warehouseId }?.second ?: "كل المستودعات"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("المستودع: $current", modifier = Modifier.weight(1f))
        if (erpState.warehouseOptionsError != null) {
            TextButton(onClick = { erpViewModel.loadWarehouseOptions(session, online) }, content = Singletons.reloadWarehousesLabel)
        } else {
            Box {
                TextButton(onClick = { expanded = true }, content = Singletons.pickerChangeLabel)
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    DropdownMenuItem(text = { Text("كل المستودعات") }, onClick = { expanded = false; productQuery.value = productQuery.value.copy(warehouseId = null) })
                    erpState.warehouseOptions.forEach { (id, name) ->
                        DropdownMenuItem(text = { Text(name) }, onClick = { expanded = false; productQuery.value = productQuery.value.copy(warehouseId = id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun PartyDialog(entity: String, saving: Boolean, saveError: String?, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(enabled = !saving, onClick = {
                if (name.isBlank()) error = "الاسم مطلوب"
                else { saved = true; onSave(JSONObject().put("fullName", name.trim()).put("phone", phone.trim())) }
            }) { if (saving) CircularProgressIndicator() else Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Singletons.partyDialogCancelLabel) },
        title = { Text(if (entity == "suppliers") "مورد جديد" else "عميل جديد") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = Singletons.partyNameLabel, singleLine = true)
                OutlinedTextField(value = phone, onValueChange = { phone = it }, label = Singletons.partyPhoneLabel, singleLine = true)
                (error ?: saveError?.takeIf { saved })?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

private val PRODUCT_FIELDS = listOf(
    "name" to Singletons.productNameLabel,
    "nameAr" to Singletons.productArabicNameLabel,
    "code" to Singletons.productCodeLabel,
    "unit" to Singletons.productUnitLabel,
    "salePrice" to Singletons.salePriceLabel,
    "purchasePrice" to Singletons.purchasePriceLabel,
    "minStock" to Singletons.minStockLabel,
)

private val PARTY_FIELDS = listOf("fullName" to Singletons.partyNameLabel, "phone" to Singletons.partyPhoneLabel)

/** A form over some fields of a record; the first field is required. A failed save shows [saveError]. */
@Composable
private fun RecordFormDialog(
    title: String,
    fields: List<Pair<String, @Composable () -> Unit>>,
    initial: JSONObject,
    saving: Boolean,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    val values = remember { fields.map { mutableStateOf(initial.safeString(it.first)) } }
    var error by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(enabled = !saving, onClick = {
                if (values.first().value.isBlank()) {
                    error = "الاسم مطلوب"
                } else {
                    val payload = JSONObject()
                    fields.forEachIndexed { index, (key, _) -> values[index].value.trim().takeIf { it.isNotEmpty() }?.let { payload.put(key, it) } }
                    saved = true
                    onSave(payload)
                }
            }) { if (saving) CircularProgressIndicator() else Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Singletons.recordFormCancelLabel) },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                fields.forEachIndexed { index, (_, label) ->
                    OutlinedTextField(value = values[index].value, onValueChange = { values[index].value = it }, label = label, singleLine = true)
                }
                (error ?: saveError?.takeIf { saved })?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** The details of the opened record, with its actions. */
@Composable
internal fun DetailsPane(
    session: NativeSession,
    list: HomeListState,
    erpViewModel: NativeErpViewModel,
    online: Boolean,
    extraActions: @Composable (JSONObject) -> Unit,
) {
    val erpState by erpViewModel.state.collectAsState()
    val record = list.detailSourceRecord.value
    val payload = erpState.detailsPayload
    var editing by remember { mutableStateOf(false) }
    val close = { list.showDetails.value = false; erpViewModel.closeDetails() }
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            erpState.detailsLoading -> CircularProgressIndicator()
            erpState.detailsError != null || payload == null -> {
                Text(erpState.detailsError ?: erpState.errorMessage ?: "تعذر فتح التفاصيل", color = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { record?.let { erpViewModel.openDetails(session, list.selected.value, it, online) } }, content = Singletons.detailsRetryLabel)
                    OutlinedButton(onClick = close, content = Singletons.backToListLabel)
                }
            }
            else -> {
                val key = businessDetailKey(payload.keys().asSequence().toSet())
                val main = key?.let { payload.optJSONObject(it) } ?: payload
                DetailFields(main)
                // A record found by a search is cached under "customers:search:…".
                val entity = record?.entityType?.substringBefore(':')
                if (key in setOf("product", "customer", "supplier") && entity in setOf("products", "customers", "suppliers")) {
                    OutlinedButton(onClick = { editing = true }, content = Singletons.editRecordLabel)
                }
                extraActions(payload)
                if (editing && record != null) {
                    RecordFormDialog("تعديل البيانات", if (key == "product") PRODUCT_FIELDS else PARTY_FIELDS, main, erpState.saving, erpState.errorMessage, onDismiss = { editing = false }) { body ->
                        erpViewModel.updateRecord(session, record.entityType.substringBefore(':'), main.optString("id").ifBlank { record.recordId }, body, list.searchText.value) { ok ->
                            if (ok) {
                                editing = false
                                erpViewModel.openDetails(session, list.selected.value, record, online)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailFields(main: JSONObject) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            main.keys().asSequence().filterNot { it == "id" || it.startsWith("_") }.forEach { field ->
                val value = main.opt(field)
                if (value !is JSONObject && value !is JSONArray && value != null && value != JSONObject.NULL && value.toString().isNotBlank()) {
                    Row {
                        Text(field, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(value.toString(), modifier = Modifier.weight(1.5f))
                    }
                }
            }
        }
    }
}

/** The dashboard: the shortcuts and primary action, then the chosen cards of the cached snapshot. */
@Composable
internal fun DashboardScreen(session: NativeSession, erpViewModel: NativeErpViewModel, onShortcut: (String) -> Unit) {
    val snapshot by remember(session) { erpViewModel.repository.observe(session, "dashboard") }.collectAsState(emptyList())
    LaunchedEffect(session) { erpViewModel.refresh(session, MobileSection.DASHBOARD) }
    val data = snapshot.firstOrNull()?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
    val actions = (listOfNotNull(session.mobilePrimaryAction) + session.mobileHomeShortcuts).distinct().map { id ->
        DashboardQuickAction(id, SHORTCUT_LABELS[id] ?: id, if (id == session.mobilePrimaryAction) Icons.Default.Add else Icons.Default.Star) { onShortcut(id) }
    }
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            actions.forEach { action ->
                AssistChip(onClick = action.onClick, label = { Text(action.label) }, leadingIcon = { Icon(action.icon, contentDescription = null) })
            }
        }
        val cards = session.mobileDashboardCards.mapNotNull { id -> data?.opt(id)?.let { id to it } }
        if (cards.isEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), content = ComposableSingletonsShamelBusinessComponents.emptyDashboardPlaceholder)
            }
        }
        cards.forEach { (id, value) ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(CARD_LABELS[id] ?: id, fontWeight = FontWeight.Bold)
                    when (value) {
                        is JSONObject -> value.keys().forEach { Text(amountLabel(value.optString(it), it)) }
                        is JSONArray -> (0 until value.length()).mapNotNull(value::optJSONObject).forEach {
                            Text("${it.safeString("name")}: ${amountLabel(it.safeString("balance"), it.safeString("currency"))}")
                        }
                        else -> Text(value.toString())
                    }
                }
            }
        }
    }
}

internal val SHORTCUT_LABELS = mapOf(
    "new-sale" to "فاتورة بيع جديدة",
    "new-purchase" to "فاتورة شراء جديدة",
    "new-customer" to "عميل جديد",
    "new-product" to "صنف جديد",
    "collect-debt" to "تحصيل دين",
    "vehicle-stock" to "مخزون المركبة",
)

internal val CARD_LABELS = mapOf(
    "sales-today" to "مبيعات اليوم",
    "sales-month" to "مبيعات الشهر",
    "receivables" to "الذمم المدينة",
    "payables" to "الذمم الدائنة",
    "cashboxes" to "أرصدة الصناديق",
    "low-stock" to "أصناف تحت حد التنبيه",
)

/** More: the sections outside the tabs, and the workspace settings for the owner. */
@Composable
internal fun MoreScreen(session: NativeSession, selected: MutableState<MobileSection>) {
    val sections = MobileSection.entries.filter {
        it.group == "more" && it != MobileSection.MORE && it != MobileSection.MOBILE_SETTINGS && canViewSection(session, it)
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = Singletons.moreScreenHeader)
        if (canViewSection(session, MobileSection.MOBILE_SETTINGS)) {
            item {
                Card(Modifier.fillMaxWidth().clickable { selected.value = MobileSection.MOBILE_SETTINGS }, content = Singletons.mobileSettingsCardContent)
            }
        }
        items(sections.size) { index ->
            Card(Modifier.fillMaxWidth().clickable { selected.value = sections[index] }) {
                Text(sections[index].label, modifier = Modifier.padding(16.dp))
            }
        }
        if (sections.isEmpty()) item(content = Singletons.noMoreSectionsMessage)
    }
}

/** The signed-in account and its context. */
@Composable
internal fun ProfileScreen(session: NativeSession) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(session.name, style = MaterialTheme.typography.headlineSmall)
        listOf(
            "البريد" to session.email,
            "الدور" to session.role,
            "الشركة" to session.companyName,
            "الفرع" to (session.branchId ?: "—"),
            "العملة الأساسية" to session.baseCurrency,
            "الاشتراك" to listOf(session.subscriptionPlan, session.subscriptionStatus).filter { it.isNotBlank() }.joinToString(" · "),
        ).forEach { (label, value) -> Text("$label: $value") }
    }
}

