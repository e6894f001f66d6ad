/*
 * Checks that NativeSessionViewModel.updateSession ignores a session for another user or tenant
 * but applies a change for the current account.
 */
package com.dalvara.app.ui.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvara.app.data.repository.NativeSession
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeSessionViewModelTest {
    @Test
    fun aLateUpdateForAnotherAccountIsIgnored() {
        val viewModel = NativeSessionViewModel(ApplicationProvider.getApplicationContext())
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for start-up to finish, so that start-up cannot overwrite the
        // state set below.
        while (viewModel.state.value.initializing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val current = NativeSession("t1", "u1", "b1", "User", "user@sample-erp.example", "user", "retail", emptySet(), emptyMap())
        @Suppress("UNCHECKED_CAST")
        val state = NativeSessionViewModel::class.java.getDeclaredField("_state")
            .apply { isAccessible = true }.get(viewModel) as MutableStateFlow<NativeSessionUiState>
        state.value = NativeSessionUiState(session = current)

        // A different userId or tenantId must leave the session as it was.
        viewModel.updateSession(current.copy(userId = "u2", name = "Other"))
        viewModel.updateSession(current.copy(tenantId = "t2", name = "Other"))
        assertEquals(current, viewModel.state.value.session)

        // The same tenant and user on another branch count as the same account, so the change is
        // applied.
        viewModel.updateSession(current.copy(branchId = "b2", name = "Renamed"))
        assertEquals("Renamed", viewModel.state.value.session?.name)
    }
}
