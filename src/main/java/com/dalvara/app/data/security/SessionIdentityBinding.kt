/*
 * Encodes a tenant, user and branch identity as newline-separated text and compares stored
 * identities. from turns a null branch into an empty string, so encode always writes three lines,
 * and decode also accepts a two-line value without a branch.
 */
package com.dalvara.app.data.security

data class SessionIdentityBinding(
    val tenantId: String,
    val userId: String,
    val branchId: String,
) {
    fun encode(): String = listOf(tenantId, userId, branchId).joinToString("\n")

    companion object {
        fun from(tenantId: String, userId: String, branchId: String?) =
            SessionIdentityBinding(tenantId = tenantId, userId = userId, branchId = branchId.orEmpty())

        // A branchless save encodes as "t\nu\n", which splits into three parts with an empty third
        // and is accepted; limit = 3 keeps further newlines inside branchId.
        fun decode(value: String?): SessionIdentityBinding? {
            val parts = value?.split('\n', limit = 3) ?: return null
            return when {
                parts.size == 3 && parts[0].isNotBlank() && parts[1].isNotBlank() ->
                    SessionIdentityBinding(parts[0], parts[1], parts[2])
                parts.size == 2 && parts.all(String::isNotBlank) ->
                    SessionIdentityBinding(parts[0], parts[1], branchId = "")
                else -> null
            }
        }
    }
}

/**
 * False whenever active is null, even if committed is null too.
 */
internal fun sessionIdentityMatches(
    active: SessionIdentityBinding?,
    committed: SessionIdentityBinding?,
    expected: SessionIdentityBinding? = null,
): Boolean = active != null && active == committed && (expected == null || active == expected)

internal fun sessionIdentityMatchesAccount(
    active: SessionIdentityBinding?,
    committed: SessionIdentityBinding?,
    expected: SessionAccountBinding,
): Boolean = sessionIdentityMatches(active, committed) &&
    active?.tenantId == expected.tenantId &&
    active.userId == expected.userId
