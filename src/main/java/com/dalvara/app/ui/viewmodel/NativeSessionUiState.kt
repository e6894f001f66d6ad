/*
 * Immutable snapshot of session state: startup and submit flags, the active session or null, an
 * error, and a login flag for pending operations.
 */
package com.dalvara.app.ui.viewmodel

import com.dalvara.app.data.repository.NativeSession

data class NativeSessionUiState(
    val initializing: Boolean = false,
    val submitting: Boolean = false,
    val session: NativeSession? = null,
    val errorMessage: String? = null,
    val pendingOperationsRequireLogin: Boolean = false,
)
