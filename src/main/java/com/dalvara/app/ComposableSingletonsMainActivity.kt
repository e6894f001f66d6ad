package com.dalvara.app

import androidx.compose.runtime.Composable
import com.dalvara.app.ui.theme.ShamelTheme

internal object ComposableSingletonsMainActivity {
  val nativeApp: @Composable () -> Unit = { ShamelNativeApp() }

  /**
   * Applies ShamelTheme around ShamelNativeApp by reusing nativeApp rather than repeating the call.
   */
  val themedNativeApp: @Composable () -> Unit = { ShamelTheme { nativeApp() } }
}
