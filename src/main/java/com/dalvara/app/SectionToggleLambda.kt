package com.dalvara.app

import androidx.compose.runtime.MutableState

private class SectionToggleLambda(
    private val id: String,
    private val sectionsDelegate: MutableState<List<String>>,
) : Function1<Boolean, Unit> {
    /**
     * true appends id, even if it is already present. false removes only its first occurrence.
     */
    override fun invoke(p1: Boolean) {
        sectionsDelegate.value =
            if (p1) {
                (sectionsDelegate.value + id)
            } else {
                (sectionsDelegate.value - id)
            }
    }
}
