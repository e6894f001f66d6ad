package com.dalvara.app.domain.security

const val MAX_FAILED_PIN_ATTEMPTS = 5
/**
 * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
 */
const val PIN_LOCKOUT_MS = 30L * 60L * 1000L
const val PIN_FAILED_ATTEMPT_DELAY_MS = 1_000L
