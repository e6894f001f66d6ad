package com.dalvara.app.data.security

/**
 * A null active binding never matches, even when committed is also null. A null expected skips
 * that third check.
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
