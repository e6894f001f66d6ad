/*
 * Decides whether a write may go ahead for a given tenant and user under the QA-build restriction.
 */
package com.dalvara.app.domain.security

object QaTenantWritePolicy {
    // A QA build writes only as its configured, verified QA company and user; other builds are not restricted.
    fun allows(qaBuild: Boolean, qaTenantId: String, qaUserId: String, tenantId: String, userId: String): Boolean =
        !qaBuild || (qaTenantId.isNotBlank() && qaUserId.isNotBlank() && tenantId == qaTenantId && userId == qaUserId)
}
