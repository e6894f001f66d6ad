/*
 * Stateless rules for offline sync: authorizing local drafts against a fresh, matching snapshot,
 * mapping replay HTTP statuses to OperationState, detecting account or branch changes, resolving
 * local customer references and building provisional invoice references.
 */
package com.dalvara.app.domain.sync

internal fun mayCreateOfflineDraft(
    rule: OfflineOperationRule,
    auth: AuthorizationSnapshot?,
    tenantId: String,
    userId: String,
    nowEpochMs: Long = System.currentTimeMillis(),
    maxAuthorizationAgeMs: Long = 24L * 60L * 60L * 1_000L,
): Boolean {
    if (rule.capability !in setOf(OfflineCapability.OFFLINE_CREATE, OfflineCapability.OFFLINE_QUEUEABLE)) return false
    // A null snapshot fails here because its null tenantId cannot equal tenantId, and from here on
    // auth is smart-cast to non-null.
    if (auth?.tenantId != tenantId || auth.userId != userId) return false
    if (auth.validatedAtEpochMs > nowEpochMs) return false
    // With the default window of 86,400,000 ms, a snapshot validated exactly that long ago still
    // passes, and one millisecond older fails.
    if (nowEpochMs - auth.validatedAtEpochMs > maxAuthorizationAgeMs) return false
    if (rule.requiredModule != null && rule.requiredModule !in auth.enabledModules) return false
    // A module missing from the permissions map falls back to an empty set, so the action is
    // denied.
    return rule.permissionAction in auth.permissions[rule.permissionModule].orEmpty()
}

/**
 * Maps the HTTP outcome of a replay attempt to the client state.
 * 200 and 201 complete the operation; 202, timeouts, rate limits,
 * other 2xx codes and server errors leave it pending.
 */
internal fun replayOutcome(httpStatus: Int): OperationState = when (httpStatus) {
in 200..201 -> OperationState.SYNCED
202 -> OperationState.PENDING
408, 429 -> OperationState.PENDING
401 -> OperationState.REQUIRES_AUTH
/** A forbidden replay is rejected, never represented as merely retryable. */
403 -> OperationState.REJECTED
// The 403 and 409 branches must stay above the 400..499 range because when takes the first match,
// so 409 gives CONFLICT while 404 gives REJECTED.
409 -> OperationState.CONFLICT
in 400..499 -> OperationState.REJECTED
else -> OperationState.PENDING
}

internal fun canRetryServerApprovedInvoice(
    entityType: String,
    operationType: String,
    status: String,
    errorCode: String?,
): Boolean =
    entityType == "sales-invoices" &&
        operationType == "create" &&
        status == "REQUIRES_REVIEW" &&
        errorCode == "SERVER_APPROVAL_REQUIRED"

internal fun syncContextDisposition(
    expectedTenant: String,
    expectedUser: String,
    expectedBranch: String?,
    actualTenant: String,
    actualUser: String,
    actualBranch: String?,
): SyncContextDisposition =
    when {
        expectedTenant != actualTenant || expectedUser != actualUser -> SyncContextDisposition.DIFFERENT_ACCOUNT
        // A null branch and an empty branch count as the same branch.
        expectedBranch.orEmpty() != actualBranch.orEmpty() -> SyncContextDisposition.BRANCH_CHANGED
        else -> SyncContextDisposition.SAME_CONTEXT
    }

internal fun resolveLocalCustomerReference(
    entityType: String?,
    operationType: String?,
    status: String?,
    serverId: String?,
): LocalReferenceResolution =
    if (entityType != "customers" || operationType != "create") {
        LocalReferenceResolution.Reject
    } else {
        // Only a synced customer with a non-blank serverId resolves, while pending or syncing ones
        // make the caller wait.
        when (status) {
            "PENDING", "SYNCING" -> LocalReferenceResolution.WaitForDependency
            "SYNCED" -> serverId?.takeIf { it.isNotBlank() }?.let(LocalReferenceResolution::ServerId) ?: LocalReferenceResolution.Reject
            else -> LocalReferenceResolution.Reject
        }
    }

/**
 * Provisional local reference for an invoice that has not been synchronized yet.
 */
internal fun provisionalInvoiceReference(operationId: String): String {
    require(operationId.isNotBlank())
    // A hyphenated UUID becomes 32 hex digits, and the first 24 are kept in upper case; any other
    // id is upper-cased whole.
    val fingerprint = operationId
        .replace("-", "")
        .takeIf { it.matches(Regex("(?i)[0-9a-f]{32}")) }
        ?.take(24)
        ?.uppercase()
        ?: operationId.uppercase()
    return "LOCAL-$fingerprint"
}
