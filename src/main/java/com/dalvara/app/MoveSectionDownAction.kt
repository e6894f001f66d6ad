/*
 * Swaps the section at index with the next one in a copied list and stores the copy, so index + 1
 * must be below the size.
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState
import java.util.Collections

private class MoveSectionDownAction(
    private val index: Int,
    private val sections: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        val currentSections = sections.value.toMutableList()
        Collections.swap(
            currentSections,
            index,
            index + 1,
        )
        sections.value = currentSections
    }
}
