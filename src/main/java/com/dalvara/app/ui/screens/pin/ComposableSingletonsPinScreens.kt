/*
 * Holds the fixed Arabic labels of the PIN screens as composable lambdas that the screens pass
 * into button and field slots.
 */
package com.dalvara.app.ui.screens.pin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds fixed label lambdas so each is built once and reused across recompositions instead of
 * being recreated.
 */
internal object ComposableSingletonsPinScreens {
  /**
   * The RowScope receiver lets this fill a Row-based content slot, such as a button's content.
   */
  internal val continueToAppButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "متابعة إلى التطبيق",
    )
  }

  /**
   * It has no RowScope receiver, so it fits a plain composable slot such as a label rather than a
   * Row-based button content.
   */
  internal val pinFieldLabel: @Composable () -> Unit = {
    Text(
        text = "الرمز (4 أرقام)",
    )
  }

  internal val forgotPinButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "نسيت رمز الحماية؟ إعادة تعيين وتسجيل دخول جديد",
    )
  }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "إلغاء",
    )
  }

  internal val resetButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "إعادة التعيين",
    )
  }
}
