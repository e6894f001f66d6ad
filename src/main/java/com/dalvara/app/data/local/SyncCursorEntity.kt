package com.dalvara.app.data.local

/**
 * A row of sync_metadata: when a partition last synced an entity type, in milliseconds since the epoch.
 */
data class SyncCursorEntity(
    val partitionKey: String,
    val entityType: String,
    val lastSyncedAtEpochMs: Long,
)
