/*
 * Holds the signed-in session for the UI and drives its lifecycle: it restores a stored session on
 * creation, then handles login, logout and workspace refresh by calling the repository on the IO
 * dispatcher. Every outcome is published through one state flow, and each time a session becomes
 * active the code asks the sync scheduler to run for its tenant, user and branch. Once the session
 * is known, an offline invoice cache is warmed. A fingerprint of the session's scope, held in two
 * key fields, keeps an unchanged session from being warmed twice.
 */
package com.dalvara.app.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvara.app.data.repository.ApiException
import com.dalvara.app.data.repository.NativeRepository
import com.dalvara.app.data.repository.NativeSession
import com.dalvara.app.data.sync.NativeSyncScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeSessionViewModel(application: Application) : AndroidViewModel(application) {
    val repository = NativeRepository(application.applicationContext)

    /**
     * The flow starts with initializing set to true, so the UI can wait until the restore in init
     * has published its first real state.
     */
    private val _state = MutableStateFlow(NativeSessionUiState(initializing = true))
    val state: StateFlow<NativeSessionUiState> = _state.asStateFlow()

    /**
     * These four fields are read and written only outside the withContext blocks, so they are
     * touched on the main dispatcher that viewModelScope uses. The pending key belongs to the
     * warmup now running, the completed key to the last warmup that succeeded, and the flag stops
     * workspace refreshes from overlapping.
     */
    private var catalogWarmupJob: Job? = null
    private var pendingCatalogWarmupKey: String? = null
    private var completedCatalogWarmupKey: String? = null
    private var workspaceRefreshInProgress = false

    init {
        viewModelScope.launch {
            try {
                val session = withContext(Dispatchers.IO) { repository.restoreSession() }
                session?.let {
                    NativeSyncScheduler.request(
                        context = getApplication(),
                        tenantId = it.tenantId,
                        userId = it.userId,
                        branchId = it.branchId,
                    )
                }
                // The && short-circuits, so pending work left by the last identity is checked only
                // when no session was restored. A restored user is never flagged as needing to log
                // in.
                val pendingLastIdentity = session == null && withContext(Dispatchers.IO) {
                    repository.hasPendingOperationsForLastIdentity()
                }
                _state.value = NativeSessionUiState(
                    initializing = false,
                    session = session,
                    pendingOperationsRequireLogin = pendingLastIdentity,
                )
                session?.let(::warmOfflineInvoiceOptions)
            } catch (error: Exception) {
                _state.value = NativeSessionUiState(
                    initializing = false,
                    errorMessage = messageFor(error, "SESSION_RESTORE"),
                )
            }
        }
    }

    fun login(email: String, password: String) {
        // Repeated taps during a request are ignored. The email is trimmed before use but the
        // password is passed exactly as typed.
        if (_state.value.submitting || email.isBlank() || password.isEmpty()) return
        _state.value = _state.value.copy(submitting = true, errorMessage = null)
        viewModelScope.launch {
            // stage names the step that was running when an exception is thrown, and it is handed
            // to messageFor together with the error.
            var stage = "REPOSITORY_LOGIN"
            try {
                val session = withContext(Dispatchers.IO) {
                    repository.login(email.trim(), password)
                }
                stage = "SYNC_SCHEDULER"
                NativeSyncScheduler.request(
                    context = getApplication(),
                    tenantId = session.tenantId,
                    userId = session.userId,
                    branchId = session.branchId,
                )
                stage = "SESSION_STATE"
                // A fresh state is built here, so submitting drops back to false and any earlier
                // error message is cleared.
                _state.value = NativeSessionUiState(session = session, pendingOperationsRequireLogin = false)
                stage = "INVOICE_OPTIONS_WARMUP"
                warmOfflineInvoiceOptions(session)
            } catch (error: Exception) {
                // On failure the previous state is copied, so only submitting and the message
                // change.
                _state.value = _state.value.copy(
                    submitting = false,
                    errorMessage = messageFor(error, stage),
                )
            }
        }
    }

    fun logout() {
        if (_state.value.submitting) return
        val session = _state.value.session ?: return
        // Both warmup keys are cleared, so logging back in as the same user with an identical
        // scope still warms the cache again.
        catalogWarmupJob?.cancel()
        catalogWarmupJob = null
        pendingCatalogWarmupKey = null
        completedCatalogWarmupKey = null
        _state.value = _state.value.copy(submitting = true, errorMessage = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.logout(session)
                }
                val pendingLastIdentity = withContext(Dispatchers.IO) {
                    repository.hasPendingOperationsForLastIdentity()
                }
                _state.value = NativeSessionUiState(
                    initializing = false,
                    pendingOperationsRequireLogin = pendingLastIdentity,
                )
            } catch (error: Exception) {
                // Even when the repository logout throws, the session is dropped from the UI
                // state.
                _state.value = NativeSessionUiState(
                    initializing = false,
                    errorMessage = messageFor(error, "LOGOUT"),
                )
            }
        }
    }

    fun updateSession(session: NativeSession) {
        // The update is accepted only for the same tenant and user; the branch may differ. With no
        // current session it does nothing.
        _state.value.session?.let { current ->
            if (current.tenantId == session.tenantId && current.userId == session.userId) {
                _state.value = _state.value.copy(session = session)
            }
        }
    }

    fun refreshWorkspace() {
        val session = _state.value.session ?: return
        // Returns silently when no one is signed in, when there is no network, or when a refresh
        // is already running.
        if (!hasNetworkForWorkspaceRefresh() || workspaceRefreshInProgress) return
        // Let the catalog warmup run again for the refreshed session.
        completedCatalogWarmupKey = null
        workspaceRefreshInProgress = true
        viewModelScope.launch {
            try {
                val refreshed = withContext(Dispatchers.IO) {
                    repository.refreshWorkspace(session)
                }
                // The session is checked again after the IO call, because the user may have logged
                // out or switched identity meanwhile. Here the branch must match as well.
                _state.value.session?.let { current ->
                    if (
                        current.tenantId == session.tenantId &&
                        current.userId == session.userId &&
                        current.branchId == session.branchId
                    ) {
                        _state.value = _state.value.copy(session = refreshed)
                        warmOfflineInvoiceOptions(refreshed)
                    }
                }
            } catch (error: Exception) {
                // Only 401 and 403 responses are handled. Other errors leave the state as it was.
                if (error is ApiException && error.status in setOf(401, 403)) {
                    // runCatching turns a failed restore into null, which is then treated the same
                    // as having no stored session.
                    val restoredSession = runCatching {
                        withContext(Dispatchers.IO) {
                            repository.restoreSession()
                        }
                    }.getOrNull()
                    if (restoredSession != null) {
                        _state.value.session?.let { current ->
                            if (
                                current.tenantId == session.tenantId &&
                                current.userId == session.userId
                            ) {
                                _state.value = _state.value.copy(session = restoredSession)
                            }
                        }
                    } else {
                        val pendingLastIdentity = withContext(Dispatchers.IO) {
                            repository.hasPendingOperationsForLastIdentity()
                        }
                        // With no session left to restore, the user is shown as signed out,
                        // flagged if the last identity still has pending operations.
                        _state.value = NativeSessionUiState(
                            initializing = false,
                            pendingOperationsRequireLogin = pendingLastIdentity,
                        )
                    }
                }
            } finally {
                // The flag is reset in finally, so a failed or cancelled refresh does not block
                // later ones.
                workspaceRefreshInProgress = false
            }
        }
    }

    /**
     * Returns false when there is no active network, no capabilities, or any exception. The
     * INTERNET capability means the network claims internet access, not that access was checked.
     */
    private fun hasNetworkForWorkspaceRefresh(): Boolean = try {
        val manager = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) {
        false
    }

    private fun warmOfflineInvoiceOptions(session: NativeSession) {
        // Warm the cache only for a resolved workspace scope while online.
        if (
            !session.mobileWorkspaceScopeResolved ||
            !hasNetworkForWorkspaceRefresh()
        ) {
            return
        }
        // The permissions are sorted by key and their values are sorted too, so map order does not
        // change the key. For example, sales=[write, read] and inv=[read] give
        // "inv:read;sales:read,write".
        val permissionKey = session.permissions.entries
            .sortedBy { it.key }
            .joinToString(";") { entry ->
                "${entry.key}:${entry.value.sorted().joinToString(",")}"
            }
        // A null branch becomes an empty string and a null workspace version becomes 0 before all
        // the parts are joined with "|".
        val warmupKey = listOf(
            session.tenantId,
            session.userId,
            session.branchId ?: "",
            session.mobileWorkspaceVersion ?: 0,
            session.role,
            session.enabledModules.sorted().joinToString(","),
            permissionKey,
            session.mobileWorkspaceAccessibleWarehouseIds.sorted().joinToString(","),
        ).joinToString("|")
        // Skips the warmup when the same scope is already done or is still running.
        if (warmupKey == completedCatalogWarmupKey || warmupKey == pendingCatalogWarmupKey) return

        // A warmup already running for a different scope is cancelled and replaced by the new one.
        catalogWarmupJob?.cancel()
        pendingCatalogWarmupKey = warmupKey
        catalogWarmupJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.warmOfflineInvoiceOptions(session)
                }
                // The completed key is set only on success, so a failed warmup can run again on
                // the next call.
                completedCatalogWarmupKey = warmupKey
            } catch (error: Exception) {
                // Only the exception type is logged.
                Log.w(
                    "ShamelInvoiceWarmup",
                    "Invoice cache preparation skipped (${error::class.java.simpleName})",
                )
            } finally {
                // A cancelled earlier job reaches this finally after a newer key has been stored,
                // and the check stops it from clearing that newer key.
                if (pendingCatalogWarmupKey == warmupKey) {
                    pendingCatalogWarmupKey = null
                }
            }
        }
    }

    /**
     * The message of an ApiException is shown as it is. Every other error gets the same fixed
     * fallback text, whatever stage is passed.
     */
    private fun messageFor(error: Throwable, stage: String): String =
        if (error is ApiException) error.message else "تعذر الاتصال أو استعادة الجلسة. تحقق من الشبكة ثم أعد المحاولة."
}
