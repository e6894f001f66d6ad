/*
 * Adds a section id to the shared list when checked and removes it when unchecked. Adding appends
 * the id at the end, and removing drops only its first match.
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState

private class SectionToggleLambda(
    private val id: String,
    private val sections: MutableState<List<String>>,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        sections.value =
            if (checked) {
                (sections.value + id)
            } else {
                (sections.value - id)
            }
    }
}
