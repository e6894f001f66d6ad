/*
 * Button content that shows one label when this id is the current primary action and another label
 * otherwise.
 */
package com.dalvara.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PrimaryButtonLabel(
    private val id: String,
    private val primaryAction: MutableState<String?>
) {
    @Composable
    operator fun invoke(button: RowScope) {
        Text(if (primaryAction.value == id) "الرئيسي ✓" else "جعله رئيسيًا")
    }
}
