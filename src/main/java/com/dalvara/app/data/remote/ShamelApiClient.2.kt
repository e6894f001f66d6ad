package com.dalvara.app.data.remote

import com.dalvara.app.data.security.SessionAccountBinding
import com.dalvara.app.data.security.SessionIdentityBinding

internal const val UNASSIGNED_BRANCH_MARKER = "__shamel_unassigned_branch__"
private val serverTimingPattern =
    Regex("^[A-Za-z][A-Za-z0-9_-]*;dur=[0-9]{1,6}(?:,[A-Za-z][A-Za-z0-9_-]*;dur=[0-9]{1,6})*$")

@Throws(SessionBindingMismatchException::class)
internal fun resolveSessionCookie(
    sessionCookieOverride: String?,
    expectedSessionIdentity: SessionIdentityBinding?,
    expectedAccountIdentity: SessionAccountBinding?,
    includeSession: Boolean,
    readCurrentCookie: () -> String?,
    readCookieForIdentity: (SessionIdentityBinding) -> String?,
    readCookieForAccount: (SessionAccountBinding) -> String?
): String? {
    // At most one binding may pin the cookie: a session identity or an account identity, never
    // both.
    require(expectedSessionIdentity == null || expectedAccountIdentity == null)
    // An explicit override rules out any binding, so an override is never checked against a pinned
    // identity.
    require(sessionCookieOverride == null || (expectedSessionIdentity == null && expectedAccountIdentity == null))
    // A pinned identity or account with no stored cookie throws rather than falling back to the
    // current cookie.
    val cookie = sessionCookieOverride ?: when {
        expectedSessionIdentity != null ->
            readCookieForIdentity(expectedSessionIdentity) ?: throw SessionBindingMismatchException()
        expectedAccountIdentity != null ->
            readCookieForAccount(expectedAccountIdentity) ?: throw SessionBindingMismatchException()
        includeSession -> readCurrentCookie()
        else -> null
    }
    // Every returned cookie, override included, must be exactly one erp_session pair; otherwise
    // require throws IllegalArgumentException.
    require(cookie == null || validSessionCookie(cookie))
    return cookie
}

private fun validSessionCookie(cookie: String): Boolean =
    cookie.matches(Regex("^erp_session=[A-Za-z0-9._-]+$"))

/**
 * Null and blank branch ids both map to the marker, so they send the same header value.
 */
internal fun expectedOfflineBranchHeader(branchId: String?): String =
    branchId?.takeIf { it.isNotBlank() } ?: UNASSIGNED_BRANCH_MARKER

internal fun safeServerTiming(value: String?): String? {
    val candidate = value ?: return null
    // Accepts only 1..512 chars of comma-separated name;dur=N entries, e.g. "db;dur=12,app;dur=3";
    // anything else becomes null.
    if (candidate.length !in 1..512 || !serverTimingPattern.matches(candidate)) return null
    return candidate
}

internal fun safeDiagnosticRequestId(value: String?): String? {
    val candidate = value ?: return null
    if (candidate.length !in 1..120 || !candidate.matches(Regex("^[A-Za-z0-9:._-]+$"))) return null
    return candidate
}

internal fun extractSessionCookie(headers: Map<*, List<String>>): String? =
    headers.entries
        .asSequence()
        .filter { (name, _) -> (name as? String).equals("Set-Cookie", ignoreCase = true) }
        .flatMap { (_, values) -> values.asSequence() }
        .map { value -> value.substringBefore(';').trim() }
        .firstOrNull { value ->
            value.startsWith("erp_session=") && value.substringAfter('=', "").isNotBlank()
        }
