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
  internal val `lambda$92586381`: @Composable RowScope.() -> Unit = {
    Text(
        text = "متابعة إلى التطبيق",
    )
  }

  internal val `lambda$-77586538`: @Composable () -> Unit = {
    Text(
        text = "الرمز (4 أرقام)",
    )
  }

  internal val `lambda$1625575911`: @Composable RowScope.() -> Unit = {
    Text(
        text = "نسيت رمز الحماية؟ إعادة تعيين وتسجيل دخول جديد",
    )
  }

  internal val `lambda$1452425765`: @Composable RowScope.() -> Unit = {
    Text(
        text = "إلغاء",
    )
  }

  internal val `lambda$-1867713960`: @Composable RowScope.() -> Unit = {
    Text(
        text = "إعادة التعيين",
    )
  }
}
