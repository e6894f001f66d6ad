/*
 * Immutable record of a tenant user's enabled modules and permission sets, stamped with validation
 * time.
 */
package com.dalvara.app.domain.sync

data class AuthorizationSnapshot(
    val tenantId: String,
    val userId: String,
    val validatedAtEpochMs: Long,
    val enabledModules: Set<String>,
    val permissions: Map<String, Set<String>>,
)
