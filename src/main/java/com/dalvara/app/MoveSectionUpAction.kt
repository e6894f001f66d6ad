/*
 * Swaps the section at index with the previous one in a copied list and stores the copy; index
 * must be at least 1, e.g. [a, b] at 1 gives [b, a].
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState
import java.util.Collections

private class MoveSectionUpAction(
    private val index: Int,
    private val sections: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        val currentSections = sections.value.toMutableList()
        Collections.swap(
            currentSections,
            index,
            index - 1,
        )
        sections.value = currentSections
    }
}
