/*
 * Draws one settings row for a workspace section: a checkbox that adds or removes the section id
 * in the shared ordered list, its label, and, when the row is enabled, arrow buttons that swap it
 * with its neighbour. Every edit assigns a new list to sections rather than changing the old one
 * in place, so readers of that state see the change. All controls are disabled while saving.
 */
package com.dalvara.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MobileWorkspaceSettingsRow(
    private val saving: Boolean,
    private val id: String,
    private val enabled: Boolean,
    private val sections: MutableState<List<String>>,
    private val labels: Map<String, String>
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Checking appends the id at the end; unchecking removes its first occurrence. Keying
            // remember on sections and id rebuilds the lambda if either changes.
            val onCheckedChange = remember(sections, id) {
                { checked: Boolean ->
                    sections.value = if (checked) sections.value + id else sections.value - id
                }
            }
            // The dashboard section is always shown and cannot be toggled off
            Checkbox(
                checked = enabled,
                onCheckedChange = onCheckedChange,
                enabled = !saving && id != "dashboard"
            )
            // Falls back to the raw id when labels has no entry for it.
            Text(
                labels[id] ?: id,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            if (id == "dashboard") {
                Text(
                    "أساسي",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            if (enabled) {
                val index = sections.value.indexOf(id)
                // Moves the section one place up in the order
                val moveUp = remember(sections, index) {
                    {
                        sections.value = sections.value.toMutableList().apply {
                            // removeAt returns the moved element for reinsertion one slot earlier:
                            // [a, b, c] at index 2 becomes [a, c, b].
                            add(index - 1, removeAt(index))
                        }
                    }
                }
                // There is no slot above the first section, so index 0 disables it.
                TextButton(onClick = moveUp, enabled = !saving && index > 0) {
                    Text("↑")
                }
                // Moves the section one place down in the order
                val moveDown = remember(sections, index) {
                    {
                        sections.value = sections.value.toMutableList().apply {
                            // After removal the list is one shorter, so index + 1 is one slot
                            // later: [a, b, c] at index 0 becomes [b, a, c].
                            add(index + 1, removeAt(index))
                        }
                    }
                }
                TextButton(onClick = moveDown, enabled = !saving && index < sections.value.lastIndex) {
                    Text("↓")
                }
            }
        }
    }
}
