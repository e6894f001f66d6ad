/*
 * Renders one lazy-list row for the string at index i as a checkbox followed by its label, reading
 * and writing the shared selected-cards state. Checking the box adds the id to that list and
 * unchecking removes it. The checkbox is disabled while saving is true.
 */
package com.dalvara.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class CardListItem(
    private val items: List<String>,
    private val saving: Boolean,
    private val cards: MutableState<List<String>>,
    private val cardLabels: Map<String, String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val id = items[i]
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A plain membership test, so the row shows checked whenever the id is anywhere in the
            // selected list.
            val checked = cards.value.contains(id)
            // Toggles this card in the selected set
            val onCheckedChange = remember(cards, id) {
                { isChecked: Boolean ->
                    cards.value = if (isChecked) cards.value + id else cards.value - id
                }
            }
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = !saving,
            )
            // Falls back to the raw id when no label is mapped; id "x" with no entry shows "x".
            Text(cardLabels[id] ?: id)
        }
    }
}
