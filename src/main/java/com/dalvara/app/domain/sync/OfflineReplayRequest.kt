/*
 * One queued operation's replay payload, idempotency key and owning tenant, user and branch.
 */
package com.dalvara.app.domain.sync

data class OfflineReplayRequest(
    val path: String,
    val payloadJson: String,
    val operationId: String,
    val idempotencyKey: String,
    val syncGeneration: Int?,
    val tenantId: String,
    val userId: String,
    val branchId: String?,
)
