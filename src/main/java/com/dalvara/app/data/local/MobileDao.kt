/*
 * Room access layer for an offline cache split by partition key. It covers cached records, cached
 * authorization snapshots, sync timestamps and a queue of pending operations. Operation rows move
 * between statuses such as PENDING, SYNCING, AUTHENTICATION_PAUSED, CONFLICT and REJECTED, and
 * each status UPDATE is guarded by a WHERE clause on the current status, so a row in any other
 * state is left untouched. The @Transaction methods group several writes so observers never see a
 * half-done state: a draft record together with its operation, a draft swapped for the confirmed
 * record, or a collection being cleared and refilled.
 */
package com.dalvara.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao interface MobileDao {
    /**
     * Room re-emits this Flow whenever cached_records changes, with the most recently updated rows
     * first.
     */
    @Query("SELECT * FROM cached_records WHERE partitionKey = :partitionKey AND entityType = :entityType ORDER BY updatedAtEpochMs DESC")
    fun observeRecords(partitionKey: String, entityType: String): Flow<List<CachedRecordEntity>>

    @Query("SELECT * FROM cached_records WHERE partitionKey = :partitionKey AND entityType = :entityType ORDER BY updatedAtEpochMs DESC")
    suspend fun recordsSnapshot(partitionKey: String, entityType: String): List<CachedRecordEntity>

    /**
     * Upsert inserts each row, or updates the existing row with the same primary key, without
     * deleting it first.
     */
    @Upsert suspend fun appendRecords(records: List<CachedRecordEntity>)

    @Query("DELETE FROM cached_records WHERE partitionKey = :partitionKey AND entityType = :entityType AND recordId = :recordId")
    suspend fun removeLocalRecord(
        partitionKey: String,
        entityType: String,
        recordId: String,
    )

    /**
     * REPLACE deletes any conflicting row and then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceRecords(records: List<CachedRecordEntity>)

    /**
     * Marks the operation SYNCED with serverEntityId set to the confirmed record's recordId and
     * its error fields cleared. updateOperationResult only matches PENDING or SYNCING rows, so for
     * an operation already in another status the record swap still happens but its status stays as
     * it was.
     */
    @Transaction
    suspend fun confirmOperation(
        operation: PendingOperationEntity,
        confirmedRecord: CachedRecordEntity,
        now: Long,
    ) {
        // The delete must come before the insert. If the server keeps the local id (recordId
        // equals localEntityId), deleting afterwards would remove the confirmed record just
        // written.
        removeLocalRecord(operation.partitionKey, operation.entityType, operation.localEntityId)
        appendRecords(listOf(confirmedRecord))
        updateOperationResult(
            operation.localOperationId,
            operation.partitionKey,
            "SYNCED",
            confirmedRecord.recordId,
            null,
            null,
            now,
        )
    }

    @Query("DELETE FROM cached_records WHERE partitionKey = :partitionKey AND entityType = :entityType")
    suspend fun clearRecords(
        partitionKey: String,
        entityType: String,
    )

    /**
     * Inside one transaction, observers never see the collection empty between the clear and the
     * insert. An empty list leaves the collection cleared.
     */
    @Transaction
    suspend fun replaceCollection(
        partitionKey: String,
        entityType: String,
        records: List<CachedRecordEntity>,
    ) {
        clearRecords(partitionKey, entityType)
        if (records.isNotEmpty()) replaceRecords(records)
    }

    /**
     * Returns null when no snapshot matches all three keys.
     */
    @Query("SELECT * FROM cached_authorization WHERE partitionKey = :partitionKey AND tenantId = :tenantId AND userId = :userId")
    suspend fun authorization(
        partitionKey: String,
        tenantId: String,
        userId: String,
    ): CachedAuthorizationEntity?

    @Upsert suspend fun cacheAuthorization(snapshot: CachedAuthorizationEntity)

    @Query("SELECT * FROM pending_operations WHERE partitionKey = :partitionKey ORDER BY createdAtEpochMs DESC")
    fun observeOperations(partitionKey: String): Flow<List<PendingOperationEntity>>

    @Query("SELECT * FROM pending_operations WHERE partitionKey = :partitionKey ORDER BY createdAtEpochMs DESC")
    suspend fun operationsSnapshot(partitionKey: String): List<PendingOperationEntity>

    /**
     * Oldest first, unlike the two newest-first queries above, so unresolved operations are
     * returned in creation order. AUTHENTICATION_PAUSED rows are excluded.
     */
    @Query("SELECT * FROM pending_operations WHERE partitionKey = :partitionKey AND (status = 'PENDING' OR status = 'SYNCING') ORDER BY createdAtEpochMs ASC")
    suspend fun pendingOperations(partitionKey: String): List<PendingOperationEntity>

    /**
     * MAX yields null when the partition has no metadata row for the entity type.
     */
    @Query("SELECT MAX(lastSyncedAtEpochMs) FROM sync_metadata WHERE partitionKey = :partitionKey AND entityType = :entityType")
    fun observeLastSyncedAt(
        partitionKey: String,
        entityType: String,
    ): Flow<Long?>

    /**
     * Counts only PENDING and SYNCING rows. Paused, conflicted and rejected operations are not
     * included.
     */
    @Query("SELECT COUNT(*) FROM pending_operations WHERE partitionKey = :partitionKey AND (status = 'PENDING' OR status = 'SYNCING')")
    suspend fun unresolvedOperationCount(partitionKey: String): Int

    /**
     * If several unresolved operations share the local id, LIMIT 1 returns one of them with no
     * ordering guarantee.
     */
    @Query("SELECT * FROM pending_operations WHERE partitionKey = :partitionKey AND localEntityId = :localEntityId AND (status = 'PENDING' OR status = 'SYNCING') LIMIT 1")
    suspend fun unresolvedOperationForLocalEntity(
        partitionKey: String,
        localEntityId: String,
    ): PendingOperationEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun enqueue(operation: PendingOperationEntity)

    /**
     * enqueue uses ABORT, so a duplicate operation key throws and rolls back the transaction, and
     * the draft record is not written.
     */
    @Transaction
    suspend fun enqueueDraft(
        operation: PendingOperationEntity,
        draft: CachedRecordEntity,
    ) {
        enqueue(operation)
        appendRecords(listOf(draft))
    }

    /**
     * Every SYNCING row in the partition goes back to PENDING with a fixed NETWORK error and one
     * more attempt counted, so an attemptCount of 2 becomes 3.
     */
    @Query("UPDATE pending_operations SET status = 'PENDING', attemptCount = attemptCount + 1, lastErrorCode = 'NETWORK', lastErrorMessage = 'انقطع الاتصال قبل تأكيد نتيجة المزامنة. راجع السجلات ثم أعد المحاولة بأمان.', updatedAtEpochMs = :now WHERE partitionKey = :partitionKey AND status = 'SYNCING'")
    suspend fun recoverInterruptedSync(
        partitionKey: String,
        now: Long,
    )

    /**
     * Unlike recoverInterruptedSync, this leaves attemptCount unchanged.
     */
    @Query("UPDATE pending_operations SET status = 'AUTHENTICATION_PAUSED', lastErrorCode = 'AUTH_REQUIRED', lastErrorMessage = 'السجلات المحلية محفوظة. سجّل الدخول بنفس المستأجر لاستئناف المزامنة.', updatedAtEpochMs = :now WHERE partitionKey = :partitionKey AND (status = 'PENDING' OR status = 'SYNCING')")
    suspend fun pauseOperationsForAuthentication(
        partitionKey: String,
        now: Long,
    )

    /**
     * Returns the number of resumed rows. SQLite evaluates the right-hand side against the row's
     * old values, so the lastErrorMessage CASE still sees AUTH_REQUIRED even though lastErrorCode
     * is cleared in the same statement.
     */
    @Query("UPDATE pending_operations SET status = 'PENDING', lastErrorCode = CASE WHEN lastErrorCode = 'AUTH_REQUIRED' THEN NULL ELSE lastErrorCode END, lastErrorMessage = CASE WHEN lastErrorCode = 'AUTH_REQUIRED' THEN NULL ELSE lastErrorMessage END, updatedAtEpochMs = :now WHERE partitionKey = :partitionKey AND status = 'AUTHENTICATION_PAUSED'")
    suspend fun resumeOperationsAfterAuthentication(
        partitionKey: String,
        now: Long,
    ): Int

    /**
     * Unlike the pause and resume queries, this also covers paused rows, moving them to the
     * REJECTED status with a TENANT_CHANGED code.
     */
    @Query("UPDATE pending_operations SET status = 'REJECTED', lastErrorCode = 'TENANT_CHANGED', lastErrorMessage = 'تغيّر المستأجر قبل قبول العملية. لم يتم إرسال أو تأكيد هذا السجل.', updatedAtEpochMs = :now WHERE partitionKey = :partitionKey AND (status = 'PENDING' OR status = 'SYNCING' OR status = 'AUTHENTICATION_PAUSED')")
    suspend fun rejectPendingOperationsForBranchChange(
        partitionKey: String,
        now: Long,
    )

    /**
     * Returns 1 only if the row was still PENDING, so when two callers race for the same id, only
     * one gets 1. It matches by id alone, without a partition filter, and stamps syncGeneration
     * with now.
     */
    @Query("UPDATE pending_operations SET status = 'SYNCING', syncGeneration = :now, updatedAtEpochMs = :now WHERE id = :id AND status = 'PENDING'")
    suspend fun claimPendingOperation(
        id: String,
        now: Long,
    ): Int

    /**
     * Only a CONFLICT row for a SALES_INVOICE whose localEntityId equals its own id goes back to
     * SYNCING with its errors cleared. Any other row returns 0.
     */
    @Query("UPDATE pending_operations SET status = 'SYNCING', syncGeneration = :now, lastErrorCode = NULL, lastErrorMessage = NULL, updatedAtEpochMs = :now WHERE id = :id AND partitionKey = :partitionKey AND status = 'CONFLICT' AND clientEntityType = 'SALES_INVOICE' AND localEntityId = :id")
    suspend fun retryServerApprovedInvoice(
        id: String,
        partitionKey: String,
        now: Long,
    ): Int

    /**
     * Only a SYNCING row becomes CONFLICT. lastErrorMessage keeps whatever value it already had.
     */
    @Query("UPDATE pending_operations SET status = 'CONFLICT', lastErrorCode = 'SERVER_CONFLICT', updatedAtEpochMs = :now WHERE id = :id AND partitionKey = :partitionKey AND (status = 'SYNCING')")
    suspend fun archiveConflict(
        id: String,
        partitionKey: String,
        now: Long,
    ): Int

    /**
     * A row that has already left PENDING or SYNCING is not changed, and nothing reports that no
     * row matched.
     */
    @Query("UPDATE pending_operations SET status = :status, serverEntityId = :serverEntityId, lastErrorCode = :errorCode, lastErrorMessage = :errorMessage, updatedAtEpochMs = :now WHERE id = :id AND partitionKey = :partitionKey AND (status = 'PENDING' OR status = 'SYNCING')")
    suspend fun updateOperationResult(
        id: String,
        partitionKey: String,
        status: String,
        serverEntityId: String?,
        errorCode: String?,
        errorMessage: String?,
        now: Long,
    )
}
