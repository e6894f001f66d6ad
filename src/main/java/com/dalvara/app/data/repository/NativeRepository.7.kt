package com.dalvara.app.data.repository

import android.content.Context
import com.dalvara.app.data.local.accountPartition
import com.dalvara.app.data.sync.NativeSyncScheduler
import com.dalvara.app.domain.sync.canRetryServerApprovedInvoice

class NativeRepository(private val appContext: Context) {

    /**
     * Re-queues a pending invoice operation that the server already approved.
     * The operation must belong to the session's tenant, user and branch and be
     * retryable under the offline policy; a follow-up sync is requested when
     * exactly one row was updated.
     */
    suspend fun retryServerApprovedInvoice(session: NativeSession, localOperationId: String): Boolean {
        val partition = accountPartition(session.tenantId, session.userId, session.branchId)
        val dao = databaseFor(session.tenantId, session.userId, session.branchId).mobileDao()
        // An id missing from this partition's snapshot returns false.
        val operation = dao.operationsSnapshot(partition)
            .firstOrNull { it.localOperationId == localOperationId }
            ?: return false
        // The row's own tenant, user and branch are checked too, not only the partition it was
        // read from; any mismatch or a non-retryable state returns false before anything is
        // written.
        if (
            operation.tenantId != session.tenantId ||
            operation.userId != session.userId ||
            operation.branchId != (session.branchId ?: "") ||
            !canRetryServerApprovedInvoice(
                operation.entityType,
                operation.operationType,
                operation.status,
                operation.lastErrorCode,
            )
        ) {
            return false
        }
        val changed = dao.retryServerApprovedInvoice(
            localOperationId,
            partition,
            System.currentTimeMillis(),
        ) == 1
        // Any count other than exactly one returns false without requesting a sync.
        if (changed) NativeSyncScheduler.requestFollowUp(appContext, session.tenantId, session.userId, session.branchId)
        return changed
    }
}
