/*
 * Holds one queued local change as an immutable record covering its scope, target entity,
 * operation, JSON payload, status, attempt count, timestamps and last error.
 */
package com.dalvara.app.data.local

/**
 * The dependency, module, server id, error and syncGeneration fields may be null, and
 * syncGeneration defaults to null when omitted.
 */
data class PendingOperationEntity(
    val localOperationId: String,
    val partitionKey: String,
    val tenantId: String,
    val userId: String,
    val branchId: String,
    val entityType: String,
    val operationType: String,
    val localEntityId: String,
    val idempotencyKey: String,
    val dependencyOperationId: String?,
    val requiredModule: String?,
    val requiredPermission: String,
    val payloadJson: String,
    val status: String,
    val attempts: Int,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val serverEntityId: String?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
    val syncGeneration: Int? = null,
)
