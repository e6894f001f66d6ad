/*
 * Checkbox handler that appends id to the shared card list when checked and removes its first
 * occurrence when unchecked.
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function1

internal class CardToggle(
    private val id: String,
    private val cards: MutableState<List<String>>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        cards.value = if (checked) cards.value + id else cards.value - id
    }
}
