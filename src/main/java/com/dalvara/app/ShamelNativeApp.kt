/*
 * Builds the root of the app's UI, choosing between a startup spinner, the sign-in form, a PIN
 * gate and the home shell from the session view model's state. It also tracks whether the device
 * has a validated internet connection through a default network callback, and passes that `online`
 * flag down to every section screen. The home shell keeps its navigation state (selected section,
 * search text, product query, details flags) in one HomeListState. SectionContent reads that state
 * to pick the invoice editor, the details pane or the section screen. Every sign-out path calls
 * logout on the session view model and then resetWorkspaceState on the ERP view model, in that
 * order.
 */
package com.dalvara.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvara.app.ComposableSingletonsNativeAppPresentation as Singletons
import com.dalvara.app.data.local.CachedRecordEntity
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.repository.ProductQuery
import com.dalvara.app.data.sync.NativeSyncScheduler
import com.dalvara.app.domain.security.PinSecurity
import com.dalvara.app.ui.navigation.MobileSection
import com.dalvara.app.ui.navigation.canViewSection
import com.dalvara.app.ui.navigation.firstVisibleSection
import com.dalvara.app.ui.navigation.inventoryTabDestination
import com.dalvara.app.ui.navigation.primaryTabsFor
import com.dalvara.app.ui.screens.pin.PinEntryScreen
import com.dalvara.app.ui.screens.pin.PinResetConfirmation
import com.dalvara.app.ui.screens.pin.PinSetupScreen
import com.dalvara.app.ui.viewmodel.NativeErpViewModel
import com.dalvara.app.ui.viewmodel.NativeSessionViewModel
import kotlinx.coroutines.launch

@Composable
fun ShamelNativeApp() {
    val context = LocalContext.current
    val sessionViewModel: NativeSessionViewModel = viewModel()
    // The ERP view model's factory receives the session view model's repository, so both view
    // models work on one repository instance; viewModel() keeps both alive across recomposition
    // and configuration changes.
    val erpViewModel: NativeErpViewModel = viewModel(
        factory = NativeErpViewModel.Factory(context, sessionViewModel.repository),
    )
    val sessionState by sessionViewModel.state.collectAsState()
    // Remembered so the DisposableEffect keyed on this manager sees the same key on each
    // recomposition and registers its callback only once.
    val connectivityManager = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // Read synchronously so the first frame already reflects the current network, before any
    // callback has fired.
    var online by remember { mutableStateOf(connectivityManager.validatedNetwork()) }
    DisposableEffect(connectivityManager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Online requires both INTERNET and VALIDATED, so a network that offers internet but
            // has failed validation counts as offline.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                online = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }

            // onAvailable and onLost carry no capabilities, so both query the active network again
            // instead of assuming a state; after a loss another default network may already be
            // active.
            override fun onAvailable(network: Network) {
                online = connectivityManager.validatedNetwork()
            }

            override fun onLost(network: Network) {
                online = connectivityManager.validatedNetwork()
            }
        }
        // Registered on the default network, so the callback follows whichever network the system
        // is using now, not one fixed network.
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Returned as the effect's disposal result, built with the same manager and callback that
        // were just registered.
        NetworkCallbackDisposable(this, connectivityManager, callback)
    }

    val session = sessionState.session
    // Order matters: initializing is checked first so a stored session is not shown as signed out
    // during startup, and the home screen is only reached through PinGate.
    when {
        sessionState.initializing -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        session == null -> SignInScreen(sessionViewModel)
        else -> PinGate(session, sessionViewModel, erpViewModel) {
            HomeScreen(session, sessionViewModel, erpViewModel, online)
        }
    }
}

/**
 * runCatching turns any exception from the capability query into false. Because runCatching is
 * inline, the `return false` statements leave validatedNetwork itself when there is no active
 * network or it has no capabilities.
 */
private fun ConnectivityManager.validatedNetwork(): Boolean = runCatching {
    val capabilities = getNetworkCapabilities(activeNetwork ?: return false) ?: return false
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}.getOrDefault(false)

@Composable
private fun SignInScreen(sessionViewModel: NativeSessionViewModel) {
    // Collected here as well as in the root so this form recomposes when submitting, the error
    // message or the pending-login flag change.
    val state by sessionViewModel.state.collectAsState()
    // The email is saveable and survives recreation. The password uses plain remember, so it is
    // never written to saved instance state and is cleared when the activity is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("تسجيل الدخول", style = MaterialTheme.typography.headlineSmall)
        // Shown only when queued operations are waiting for a sign-in; the text asks the user to
        // sign in with the same account so they can continue.
        if (state.pendingOperationsRequireLogin) {
            Text(
                "توجد عمليات محفوظة على هذا الجهاز لم تُرسل بعد. سجّل الدخول بالحساب نفسه لمتابعتها.",
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("البريد الإلكتروني") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("كلمة المرور") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The view model's last error, if any, is shown just above the button.
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while a login is being submitted, so a second tap cannot start a parallel
        // login; the spinner replaces the label during that time.
        Button(
            onClick = { sessionViewModel.login(email, password) },
            enabled = !state.submitting,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (state.submitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("دخول")
        }
    }
}

@Composable
private fun PinGate(
    session: NativeSession,
    sessionViewModel: NativeSessionViewModel,
    erpViewModel: NativeErpViewModel,
    unlockedContent: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Read again from PinSecurity whenever userId changes; after that it changes only through the
    // setup callback below.
    var pinConfigured by remember(session.userId) { mutableStateOf(PinSecurity.isPinConfigured(context)) }
    // Saveable and keyed by tenant and user, so the unlock survives rotation but returns to locked
    // when a different tenant or user signs in.
    var unlocked by rememberSaveable(session.tenantId, session.userId) { mutableStateOf(false) }
    var resetRequested by remember { mutableStateOf(false) }
    when {
        // Finishing PIN setup also unlocks, so the user is not asked to type the PIN they just
        // chose.
        !pinConfigured -> PinSetupScreen(onPinConfigured = { pinConfigured = true; unlocked = true })
        // Once unlocked, the content stays shown until the gate leaves composition or the tenant
        // or user changes.
        unlocked -> unlockedContent()
        // Confirming the reset removes the stored PIN, then signs out and clears the workspace.
        // The null session removes this gate from composition, so on the next sign-in
        // pinConfigured is read fresh and setup runs again.
        resetRequested -> PinResetConfirmation(
            onResetConfirmed = {
                PinSecurity.resetPin(context)
                resetRequested = false
                sessionViewModel.logout()
                erpViewModel.resetWorkspaceState()
            },
            onCancel = { resetRequested = false },
        )
        else -> PinEntryScreen(onPinVerified = { unlocked = true }, onForgotPin = { resetRequested = true })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeScreen(
    session: NativeSession,
    sessionViewModel: NativeSessionViewModel,
    erpViewModel: NativeErpViewModel,
    online: Boolean,
) {
    val context = LocalContext.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The starting section is DASHBOARD if the session may view it, otherwise the section of the
    // first primary tab. It is keyed on userId, so a different user gets a fresh start.
    val selected = rememberSaveable(session.userId) {
        mutableStateOf(
            if (canViewSection(session, MobileSection.DASHBOARD)) MobileSection.DASHBOARD
            else primaryTabsFor(session).first().section,
        )
    }
    // HomeListState is rebuilt on every recomposition, but its holders are remembered, so
    // SectionContent and the nested screens keep reading and writing the same state objects. Only
    // the selection and search text survive recreation.
    val list = HomeListState(
        selected = selected,
        searchText = rememberSaveable(session.userId) { mutableStateOf("") },
        productQuery = remember(session.userId) { mutableStateOf(ProductQuery()) },
        detailsTitle = remember { mutableStateOf("") },
        detailSourceRecord = remember { mutableStateOf<CachedRecordEntity?>(null) },
        showDetails = remember { mutableStateOf(false) },
    )
    val showDetails = list.showDetails
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // Built once for each sessionViewModel and called first by the refresh action in the top bar.
    val refreshWorkspace = remember(sessionViewModel) { RefreshWorkspaceFunction(sessionViewModel) }
    // Shared by the drawer and the logout dialog; it uses the same logout-then-reset order as the
    // PIN reset path.
    val signOut = {
        sessionViewModel.logout()
        erpViewModel.resetWorkspaceState()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The drawer lists every section the session may view, in enum order, while
                    // the bottom bar shows only the primary tabs.
                    MobileSection.entries.filter { canViewSection(session, it) }.forEach { section ->
                        NavigationDrawerItem(
                            label = { Text(section.label) },
                            selected = selected.value == section,
                            onClick = {
                                selected.value = section
                                showDetails.value = false
                                scope.launch { closeHomeDrawer(drawerState) }
                            },
                        )
                    }
                    NavigationDrawerItem(
                        label = Singletons.drawerSignOutLabel,
                        icon = Singletons.drawerSignOutIcon,
                        selected = false,
                        onClick = {
                            scope.launch { closeHomeDrawerAlt(drawerState) }
                            scope.launch {
                                // When any queued operation is still unresolved, the user must
                                // confirm before signing out; when there are none, sign-out
                                // happens at once.
                                if (sessionViewModel.repository.unresolvedOperationCount(session) > 0) showLogoutConfirm = true
                                else signOut()
                            }
                        },
                    )
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { AnimatedContent(selected.value, content = Singletons.sectionTitle) },
                    navigationIcon = {
                        if (showDetails.value) {
                            // In details mode the navigation icon works as back: it hides the pane
                            // and tells the ERP view model to close the details it holds.
                            IconButton(onClick = { showDetails.value = false; erpViewModel.closeDetails() }, content = Singletons.detailsBackIcon)
                        } else {
                            IconButton(onClick = { scope.launch { openHomeDrawer(drawerState) } }, content = Singletons.openDrawerIcon)
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                refreshWorkspace()
                                erpViewModel.refresh(session, selected.value, list.searchText.value, list.productQuery.value)
                                NativeSyncScheduler.request(context, session.tenantId, session.userId, session.branchId)
                            },
                            content = Singletons.refreshAndSyncIcon,
                        )
                    },
                )
            },
            bottomBar = {
                NavigationBar {
                    // A tab is highlighted when the current section belongs to its group, so any
                    // section inside a group highlights that tab. The inventory and parties tabs
                    // choose their destination from the session; parties falls back to the tab's
                    // own section when no section in the group is visible.
                    primaryTabsFor(session).forEach { tab ->
                        NavigationBarItem(
                            selected = selected.value.group == tab.group,
                            onClick = {
                                showDetails.value = false
                                selected.value = when (tab.group) {
                                    "inventory" -> inventoryTabDestination(session)
                                    "parties" -> firstVisibleSection(session, "parties") ?: tab.section
                                    else -> tab.section
                                }
                            },
                            icon = {},
                            label = { Text(tab.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // The content area gets the shared list state and the current online flag.
                SectionContent(session, list, sessionViewModel, erpViewModel, online)
            }
        }
    }

    // This dialog is reached only when unresolved operations exist; confirming still signs out,
    // and the operations stay queued on the device.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = { TextButton(onClick = { showLogoutConfirm = false; signOut() }, content = Singletons.signOutKeepingOperationsLabel) },
            dismissButton = { TextButton(onClick = { showLogoutConfirm = false }, content = Singletons.signOutCancelLabel) },
            title = Singletons.unresolvedOperationsTitle,
            text = Singletons.unresolvedOperationsText,
        )
    }
}

/** The content area of the home shell: the opened record, or the screen of the selected section. */
@Composable
private fun SectionContent(
    session: NativeSession,
    list: HomeListState,
    sessionViewModel: NativeSessionViewModel,
    erpViewModel: NativeErpViewModel,
    online: Boolean,
) {
    val selected = list.selected
    // Keyed on userId and the selected section, so switching section discards any open invoice
    // editor.
    var invoiceRequest by remember(session.userId, selected.value) { mutableStateOf<InvoiceEditorRequest?>(null) }
    // Priority order is invoice editor, then details pane, then section screen; each early return
    // makes sure only one of them is drawn.
    invoiceRequest?.let { request ->
        InvoiceEditor(session, request, erpViewModel, online) { invoiceRequest = null }
        return
    }
    if (list.showDetails.value) {
        // Record actions are offered only while a source record is set. After an action completes,
        // the details of that same record are opened again so they show fresh data.
        DetailsPane(session, list, erpViewModel, online) { payload ->
            list.detailSourceRecord.value?.let { record ->
                RecordDetailActions(session, record, payload, erpViewModel, online) {
                    erpViewModel.openDetails(session, selected.value, record, online)
                }
            }
        }
        return
    }
    when (selected.value) {
        // Dashboard shortcut ids: new-customer and collect-debt go to CUSTOMERS, new-product goes
        // to PRODUCTS, vehicle-stock goes to DISTRIBUTION. Every other id opens the invoice
        // editor, as a purchase only when the id is new-purchase.
        MobileSection.DASHBOARD -> DashboardScreen(session, erpViewModel) { id ->
            when (id) {
                "new-customer", "collect-debt" -> selected.value = MobileSection.CUSTOMERS
                "new-product" -> selected.value = MobileSection.PRODUCTS
                "vehicle-stock" -> selected.value = MobileSection.DISTRIBUTION
                else -> invoiceRequest = InvoiceEditorRequest(purchase = id == "new-purchase")
            }
        }
        MobileSection.MORE -> MoreScreen(session, selected)
        MobileSection.PROFILE -> ProfileScreen(session)
        MobileSection.SYNC -> SyncCentreScreen(session, erpViewModel, online)
        // A sale started from a vehicle passes its own request, which carries the warehouse and
        // point, straight into the editor.
        MobileSection.DISTRIBUTION -> DistributionScreen(session, erpViewModel, online) { invoiceRequest = it }
        MobileSection.ROASTERY -> RoasteryScreen(session, erpViewModel, online)
        MobileSection.MOBILE_SETTINGS -> MobileSettingsScreen(session, sessionViewModel, selected)
        else -> SectionList(session, list, erpViewModel, online) { purchase -> invoiceRequest = InvoiceEditorRequest(purchase) }
    }
}

/**
 * Shared placeholder for empty lists: full-width padded text in the muted onSurfaceVariant colour.
 */
@Composable
internal fun EmptyMessage(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )
}
