/*
 * Reads the tenant, user and branch ids from the work input, replays that partition's pending
 * operations through NativeRepository, and turns its boolean answer into a WorkManager result.
 */
package com.dalvara.app.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalvara.app.data.repository.NativeRepository

/**
 * The work NativeSyncScheduler enqueues for one tenant, user and branch (input tenant_id, user_id,
 * branch_id): it replays that partition's queued operations, and asks to run again while some
 * are left to retry.
 */
class NativeSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a tenant or user id the partition is unknown, so the work fails outright instead
        // of retrying.
        val tenantId = inputData.getString("tenant_id") ?: return Result.failure()
        val userId = inputData.getString("user_id") ?: return Result.failure()
        val branchId = inputData.getString("branch_id")?.takeIf { it.isNotBlank() }
        val retry = NativeRepository(applicationContext).replayPendingOperations(tenantId, userId, branchId)
        return if (retry) Result.retry() else Result.success()
    }
}
