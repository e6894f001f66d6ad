/*
 * A queued sale whose amounts are held as plain strings, not parsed numbers.
 */
package com.dalvara.app.domain.sync

data class PendingSaleDraft(
    val currency: String,
    val total: String,
    val paid: String,
    val method: String,
    val status: String,
)
