package com.dalvara.app

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Compose effect cleanup that unregisters the network callback when the effect leaves composition
 * or restarts because its keys changed.
 */
internal class NetworkCallbackDisposable(val disposableEffectScope: DisposableEffectScope, val connectivityManager: ConnectivityManager, val callback: ConnectivityManager.NetworkCallback, ) : DisposableEffectResult {
    override fun dispose() {
      // Unregistering may fail if the callback was never registered; the failure is ignored.
      runCatching {
        connectivityManager.unregisterNetworkCallback(callback)
      }
    }
}
