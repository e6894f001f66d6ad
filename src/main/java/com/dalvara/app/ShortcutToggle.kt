/*
 * Checkbox handler that adds or removes a shortcut id; checking one while no primary is set makes
 * it primary.
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ShortcutToggle(
    private val id: String,
    private val shortcuts: MutableState<List<String>>,
    private val primaryAction: MutableState<String?>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        shortcuts.value = if (checked) shortcuts.value + id else shortcuts.value - id
        if (!checked && primaryAction.value == id) {
            // Unchecking the primary hands that role to the first remaining shortcut, or null if
            // none remain.
            primaryAction.value = shortcuts.value.firstOrNull { it != id }
        }
        if (checked && primaryAction.value == null) {
            primaryAction.value = id
        }
    }
}
