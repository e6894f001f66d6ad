/*
 * Queues one-time background sync work through WorkManager for a tenant, user and optional branch.
 * Both public entry points go through enqueue with the same policy from syncEnqueuePolicy. enqueue
 * puts the three ids into the work input, requires a connected network, and submits the work under
 * a unique name built from those ids.
 */
package com.dalvara.app.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

object NativeSyncScheduler {
    fun request(context: Context, tenantId: String, userId: String, branchId: String? = null) {
        enqueue(
            context = context,
            tenantId = tenantId,
            userId = userId,
            branchId = branchId,
            policy = syncEnqueuePolicy(),
        )
    }

    fun requestFollowUp(context: Context, tenantId: String, userId: String, branchId: String? = null) {
        enqueue(
            context = context,
            tenantId = tenantId,
            userId = userId,
            branchId = branchId,
            policy = syncEnqueuePolicy(),
        )
    }

    /**
     * orEmpty makes a null branchId and an empty one give the same unique name, so tenant t1 and
     * user u1 share one chain in both cases.
     */
    private fun enqueue(
        context: Context,
        tenantId: String,
        userId: String,
        branchId: String?,
        policy: ExistingWorkPolicy,
    ) {
        val request = OneTimeWorkRequestBuilder<NativeSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(
                workDataOf(
                    "tenant_id" to tenantId,
                    "user_id" to userId,
                    "branch_id" to branchId,
                ),
            )
            .build()

        // One unique work chain per tenant, user and branch.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "shamel-sync-$tenantId-$userId-${branchId.orEmpty()}",
            policy,
            request,
        )
    }
}

/**
 * APPEND_OR_REPLACE chains a new request after existing work under the same name, but replaces
 * that chain if it failed or was cancelled.
 */
internal fun syncEnqueuePolicy(): ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE
