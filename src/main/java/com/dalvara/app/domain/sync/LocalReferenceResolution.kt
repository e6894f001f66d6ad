/*
 * The three outcomes for a local reference: a server id, wait for a dependency, or reject.
 */
package com.dalvara.app.domain.sync

sealed interface LocalReferenceResolution {
    data class ServerId(val id: String) : LocalReferenceResolution
    data object WaitForDependency : LocalReferenceResolution
    data object Reject : LocalReferenceResolution
}
