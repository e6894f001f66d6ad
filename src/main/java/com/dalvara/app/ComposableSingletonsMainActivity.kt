package com.dalvara.app

import androidx.compose.runtime.Composable
import com.dalvara.app.ui.theme.ShamelTheme

internal object ComposableSingletonsMainActivity {
  val lambda1: @Composable () -> Unit = { ShamelNativeApp() }

  /**
   * Applies ShamelTheme around ShamelNativeApp by reusing lambda1 rather than repeating the call.
   */
  val lambda2: @Composable () -> Unit = { ShamelTheme { lambda1() } }
}
