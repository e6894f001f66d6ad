package com.dalvara.app.data.sync

import androidx.work.ExistingWorkPolicy

/**
 * Queues behind pending work, or starts fresh if the earlier chain failed or was cancelled.
 */
internal fun syncEnqueuePolicy(): ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE
