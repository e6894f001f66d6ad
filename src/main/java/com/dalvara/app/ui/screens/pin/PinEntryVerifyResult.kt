/*
 * Reads the current PIN text from a Compose state holder and returns PinSecurity.verifyPin's
 * result for it unchanged.
 */
package com.dalvara.app.ui.screens.pin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvara.app.domain.security.PinSecurity
import com.dalvara.app.domain.security.PinVerificationResult

internal suspend fun verifyPinResult(context: Context, pin: MutableState<String>): PinVerificationResult =
    PinSecurity.verifyPin(context, pin.value)
