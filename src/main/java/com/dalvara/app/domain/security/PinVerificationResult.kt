/*
 * Outcomes of verifyPin: success, no stored PIN, an active lockout, or a wrong PIN with the
 * attempts left.
 */
package com.dalvara.app.domain.security

sealed class PinVerificationResult {
    object Success : PinVerificationResult()
    object NoPinConfigured : PinVerificationResult()
    object LockedOut : PinVerificationResult() {
        val lockedOutUntil: Long? = null
    }

    data class Failed(
        val remainingAttempts: Int,
        val lockedOutUntil: Long?,
    ) : PinVerificationResult()
}
