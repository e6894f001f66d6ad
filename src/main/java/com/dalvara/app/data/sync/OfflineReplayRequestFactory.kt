package com.dalvara.app.data.sync

import com.dalvara.app.data.local.PendingOperationEntity
import com.dalvara.app.domain.sync.OfflineReplayRequest

/**
 * The idempotency key doubles as the operation id. A blank branch id is sent as null.
 */
internal fun PendingOperationEntity.toOfflineReplayRequest(
    path: String,
    replayPayloadJson: String,
): OfflineReplayRequest = OfflineReplayRequest(
    path = path,
    payloadJson = replayPayloadJson,
    idempotencyKey = idempotencyKey,
    operationId = idempotencyKey,
    syncGeneration = syncGeneration,
    tenantId = tenantId,
    userId = userId,
    branchId = branchId.ifBlank { null },
)
