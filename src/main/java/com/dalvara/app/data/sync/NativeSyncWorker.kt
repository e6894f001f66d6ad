package com.dalvara.app.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The work NativeSyncScheduler enqueues for one tenant, user and branch (input tenant_id, user_id,
 * branch_id). The replay of the queue is not written yet: the work ends at once and the queued
 * operations stay as they are.
 */
class NativeSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = Result.success()
}
