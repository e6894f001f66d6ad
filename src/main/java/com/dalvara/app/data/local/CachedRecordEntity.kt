/*
 * Holds one record's JSON payload with its partition, owner, entity type and sync time.
 */
package com.dalvara.app.data.local

data class CachedRecordEntity(
  val partitionKey: String,
  val tenantId: String,
  val userId: String,
  val entityType: String,
  val recordId: String,
  val payloadJson: String,
  val syncedAtEpochMs: Long,
)
