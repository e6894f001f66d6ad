/*
 * Per-operation offline policy: capability, required permission module and action, optional
 * required module, and a flag for financial or inventory effect.
 */
package com.dalvara.app.domain.sync

data class OfflineOperationRule(
    val capability: OfflineCapability,
    val permissionModule: String,
    val permissionAction: String,
    val requiredModule: String? = null,
    val financialOrInventoryEffect: Boolean = false
)
