/*
 * Click handler that makes this id the primary action, replacing any earlier value.
 */
package com.dalvara.app

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class SetPrimaryAction(
    private val id: String,
    private val primaryAction: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        primaryAction.value = id
    }
}
