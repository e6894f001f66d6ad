package com.dalvara.app.domain.sync

/**
 * Result of comparing a queued operation's tenant, user and branch with the current ones.
 */
enum class SyncContextDisposition { SAME_CONTEXT, DIFFERENT_ACCOUNT, BRANCH_CHANGED }
