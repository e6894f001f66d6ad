/*
 * Saves a new PIN through PinSecurity.configurePin and reports the outcome into state holders
 * owned by the caller.
 */
package com.dalvara.app.ui.screens.pin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvara.app.domain.security.PinSecurity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun configurePinResult(context: Context, pin: String): Boolean =
    PinSecurity.configurePin(context, pin)

internal suspend fun savePinSetup(
    context: Context,
    pinToConfigure: String,
    loading: MutableState<Boolean>,
    stage: MutableState<PinSetupStage>,
    error: MutableState<String?>,
) {
    // Runs the configure call on the IO dispatcher, suspending the caller instead of blocking it.
    val saved = withContext(Dispatchers.IO) { configurePinResult(context, pinToConfigure) }
    // Loading is cleared before branching, so it ends on success and failure alike.
    loading.value = false
    if (saved) {
        stage.value = PinSetupStage.SetupComplete
    } else {
        // On failure the stage stays unchanged and only the error text is set.
        error.value = "تعذر حفظ رمز الحماية"
    }
}
