/*
 * States of a queued operation, with replayOutcome mapping replay HTTP statuses onto them.
 */
package com.dalvara.app.domain.sync

enum class OperationState { DRAFT, PENDING, SYNCING, SYNCED, FAILED, REQUIRES_AUTH, CONFLICT, REJECTED, REQUIRES_REVIEW }
