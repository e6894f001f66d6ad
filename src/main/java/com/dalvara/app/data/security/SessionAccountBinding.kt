/*
 * Tenant and user pair whose constructor rejects blank values.
 */
package com.dalvara.app.data.security

data class SessionAccountBinding(
    val tenantId: String,
    val userId: String,
) {
    init {
        require(tenantId.isNotBlank() && userId.isNotBlank())
    }
}
