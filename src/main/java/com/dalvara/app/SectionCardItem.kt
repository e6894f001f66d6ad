/*
 * Renders the string at index i inside a card with 14dp rounded corners. The content comes from
 * MobileWorkspaceSettingsRow, which receives the saving flag, the key, whether that key is among
 * the selected sections, the shared sections state and the labels.
 */
package com.dalvara.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class SectionCardItem(
    private val items: List<String>,
    private val sections: MutableState<List<String>>,
    private val saving: Boolean,
    private val labels: Map<String, String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val key = items[i]
        val picked = sections.value.contains(key)
        Card(shape = RoundedCornerShape(14.dp)) {
            MobileWorkspaceSettingsRow(saving, key, picked, sections, labels).invoke(this)
        }
    }
}
