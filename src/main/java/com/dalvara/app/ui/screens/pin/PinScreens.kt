/*
 * Builds the three Compose screens of the app's four-digit PIN lock: first-time setup, unlock on
 * launch, and confirming a PIN reset. Setup runs as a small state machine in remembered
 * MutableState values: Enter, then Confirm, then SetupComplete once savePinSetup has stored the
 * PIN. The unlock screen reads lockout and attempt counts from PinSecurity on each recomposition.
 * It sends every 4-digit attempt through the private verifyPin helper, which checks the PIN on the
 * IO dispatcher and writes the outcome back into the screen's states. The reset screen only
 * forwards the user's choice to its callbacks, and every screen leaves navigation to the caller's
 * lambdas.
 */
package com.dalvara.app.ui.screens.pin

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvara.app.domain.security.MAX_FAILED_PIN_ATTEMPTS
import com.dalvara.app.domain.security.PinSecurity
import com.dalvara.app.domain.security.PinVerificationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two-step PIN setup. The user types the PIN, then retypes it, and onPinConfigured runs only when
 * the continue button is tapped after a successful save. All state is remembered, so it survives
 * recomposition but starts over if the composable leaves composition.
 */
@Composable
fun PinSetupScreen(
    onPinConfigured: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds both the first entry (pin) and the retyped value (confirmation); which one the field
    // edits depends on the stage.
    val pinInput = remember { mutableStateOf(PinSetupInput()) }
    // Moves only forward: Enter to Confirm on a 4-character PIN, and Confirm to SetupComplete
    // inside savePinSetup. A wrong confirmation keeps the stage at Confirm and never returns to
    // Enter.
    val stage = remember { mutableStateOf(PinSetupStage.Enter) }
    val error = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }

    // The dots and text field exist only while a PIN is still being typed; SetupComplete swaps
    // them for the continue button.
    val showSetupInputs = stage.value == PinSetupStage.Enter || stage.value == PinSetupStage.Confirm
    // Enables the main button only when the field for the current stage is full. In Enter, pin
    // "123" gives false and "1234" gives true; in Confirm, both pin and confirmation must have
    // length 4.
    val canContinue = pinInput.value.pin.length == 4 && (
        stage.value == PinSetupStage.Enter || (stage.value == PinSetupStage.Confirm && pinInput.value.confirmation.length == 4)
        )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.92f)
            )
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = when (stage.value) {
                        PinSetupStage.SetupComplete -> "تم إعداد رمز الحماية"
                        else -> "إعداد رمز حماية التطبيق"
                    },
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = when (stage.value) {
                        PinSetupStage.Enter -> "أضف رمزاً من 4 أرقام لقفل التطبيق عند فتحه لاحقاً"
                        PinSetupStage.Confirm -> "أعد إدخال الرمز للتأكيد"
                        PinSetupStage.SetupComplete -> "تم تفعيل رمز الحماية بنجاح"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(Modifier.height(24.dp))

                if (showSetupInputs) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Mirrors whichever string the text field below is editing, so the dots
                        // track the active step.
                        val currentInput = if (stage.value == PinSetupStage.Enter) {
                            pinInput.value.pin
                        } else {
                            pinInput.value.confirmation
                        }
                        // Draws four dots. Filled slots show a bullet, and the slot at index ==
                        // length (the next digit to type) gets the primary color. With "12" typed,
                        // slots 0 and 1 show bullets and slot 2 is highlighted; at length 4 no
                        // slot is highlighted.
                        repeat(4) { index ->
                            val char = if (index < currentInput.length) "•" else ""
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .background(
                                        color = if (index == currentInput.length && stage.value != PinSetupStage.SetupComplete) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.outlineVariant
                                        },
                                        shape = CircleShape
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Empty slots get no Text child, so only the colored circle shows.
                                if (char.isNotBlank()) {
                                    Text(
                                        text = char,
                                        style = MaterialTheme.typography.labelLarge,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            Spacer(Modifier.width(8.dp))
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    val currentInput = if (stage.value == PinSetupStage.Enter) {
                        pinInput.value.pin
                    } else {
                        pinInput.value.confirmation
                    }

                    // Edits go through PinSetupInput.update with the current stage, so typing in
                    // Confirm changes only confirmation and leaves the stored pin alone.
                    OutlinedTextField(
                        value = currentInput,
                        onValueChange = { newValue ->
                            pinInput.value = pinInput.value.update(
                                confirming = stage.value == PinSetupStage.Confirm,
                                value = newValue
                            )
                        },
                        label = {
                            Text(
                                text = if (stage.value == PinSetupStage.Enter) "الرمز (4 أرقام)" else "تأكيد الرمز",
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // After a successful save, the error text and main button give way to a single
                // button that hands control back through onPinConfigured.
                if (stage.value == PinSetupStage.SetupComplete) {
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = { onPinConfigured() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("متابعة إلى التطبيق")
                    }
                } else {
                    // Set by the button checks below. Moving from Enter to Confirm clears it; a
                    // mismatch replaces it with a new message.
                    if (error.value != null) {
                        Text(
                            text = error.value ?: "",
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                    Button(
                        onClick = {
                            when (stage.value) {
                                // Leaving Enter requires exactly 4 characters. This repeats the
                                // canContinue check, so onClick stays correct even if the enabled
                                // rule changes.
                                PinSetupStage.Enter -> {
                                    if (pinInput.value.pin.length != 4) {
                                        error.value = "أدخل رمزاً من 4 أرقام"
                                    } else {
                                        stage.value = PinSetupStage.Confirm
                                        // Empties confirmation on entering Confirm so no earlier
                                        // value is treated as the retyped PIN.
                                        pinInput.value = pinInput.value.copy(confirmation = "")
                                        error.value = null
                                    }
                                }

                                else -> {
                                    when {
                                        pinInput.value.confirmation.length != 4 -> {
                                            error.value = "أعد إدخال الرمز من 4 أرقام"
                                        }

                                        // Checks the order of the failures: length first, then a
                                        // mismatch. A mismatch clears only the confirmation, so
                                        // the user retypes it against the same first PIN.
                                        !pinInput.value.matches() -> {
                                            error.value = "الرمز لا يطابق المحاولة الأولى"
                                            pinInput.value = pinInput.value.copy(confirmation = "")
                                        }

                                        else -> {
                                            // Set before the coroutine starts so the button
                                            // disables in the same frame, which keeps a second tap
                                            // from launching another save while the first is still
                                            // running.
                                            isLoading.value = true
                                            val pin = pinInput.value.pin
                                            // savePinSetup stores on the IO dispatcher, then
                                            // clears loading and reaches SetupComplete only after
                                            // storing returned. onPinConfigured is then left to
                                            // the user's tap on the continue button.
                                            scope.launch {
                                                savePinSetup(context, pin, isLoading, stage, error)
                                            }
                                        }
                                    }
                                }
                            }
                        },
                        enabled = canContinue && !isLoading.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The spinner replaces the label while isLoading is true; the label then
                        // names the step: next in Enter, confirm-and-activate in Confirm.
                        if (isLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(if (stage.value == PinSetupStage.Enter) "التالي" else "تأكيد وتفعيل")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unlock screen. A 4-digit entry is verified automatically or by the button. A wrong PIN clears
 * the field and shows the attempts left. While PinSecurity reports a future lockout time, the
 * input is hidden and a minute countdown is shown instead; the forgot-PIN link stays visible the
 * whole time.
 */
@Composable
fun PinEntryScreen(
    onPinVerified: () -> Unit,
    onForgotPin: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds only digits, at most 4 of them, because onValueChange filters every edit before
    // storing it.
    val pinInput = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // Epoch milliseconds until which entry is blocked, read once from PinSecurity. verifyPin and
    // the effect below refresh it, and 0 or any past time means no lockout.
    val lockoutUntil = remember { mutableStateOf(PinSecurity.lockoutUntil(context)) }
    // Taken on every recomposition. The effect below recomposes when the lockout ends.
    val now = System.currentTimeMillis()
    // Compares against the now taken on this composition, so the title, message and input all
    // agree within one frame.
    val isLockedOut = lockoutUntil.value > now
    // Keyed on lockoutUntil, so the effect restarts whenever a new lockout time is stored and
    // cancels its previous wait.
    LaunchedEffect(lockoutUntil.value) {
        // Does nothing when there is no current lockout; otherwise it sleeps until the stored end
        // time.
        if (lockoutUntil.value > System.currentTimeMillis()) {
            delay(lockoutUntil.value - System.currentTimeMillis())
            // Re-reads PinSecurity after the wait. If it holds a later time, the lockout goes on
            // and the effect restarts. Otherwise the value becomes 0L and the screen recomposes
            // unlocked. For example, a stored end of 1_000_000 read back at 1_000_050 fails takeIf
            // and becomes 0L.
            lockoutUntil.value = PinSecurity.lockoutUntil(context).takeIf { it > System.currentTimeMillis() } ?: 0L
        }
    }
    // Read synchronously from PinSecurity on each recomposition, so the counter reflects failures
    // recorded by verifyPin once the screen redraws.
    val remainingAttempts = PinSecurity.remainingAttempts(context)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 400.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.92f)
            )
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (isLockedOut) "التطبيق مقفل مؤقتاً" else "أدخل رمز الحماية",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                if (isLockedOut) {
                    val remainingMillis = lockoutUntil.value - now
                    // Rounds up to whole minutes. 61_000 ms gives (61_000 + 59_999) / 60_000 = 2,
                    // and 1 ms gives 1. coerceAtLeast keeps the shown value at 1 or more.
                    val remainingMinutes = ((remainingMillis + 59_999L) / 60_000L).coerceAtLeast(1L)
                    Text(
                        text = "بعد محاولات فاشلة متعددة، تم قفل التطبيق لمدة 30 دقيقة. جرب مرة أخرى بعد حوالي $remainingMinutes دقيقة أو أعد تعيين الرمز.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                } else {
                    Text(
                        text = "أدخل رمز الحماية من 4 أرقام لفتح التطبيق",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.height(24.dp))

                // While locked out there is no dot row, field, counter or unlock button, so no
                // attempt can start from this screen until the effect clears the lockout.
                if (!isLockedOut) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        repeat(4) { index ->
                            val char = if (index < pinInput.value.length) "•" else ""
                            // Highlights the slot at index == length, the next digit to enter, the
                            // same way the setup screen does. At length 4 no slot matches.
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .background(
                                        color = if (index == pinInput.value.length) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                                        shape = CircleShape
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                if (char.isNotBlank()) {
                                    Text(
                                        text = char,
                                        style = MaterialTheme.typography.labelLarge,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            Spacer(Modifier.width(8.dp))
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    OutlinedTextField(
                        value = pinInput.value,
                        onValueChange = { value ->
                            val digits = buildString {
                                value.forEach { char ->
                                    if (char.isDigit()) {
                                        append(char)
                                    }
                                }
                            }.take(4)

                            pinInput.value = digits

                            if (digits.length == 4 && !isLoading.value) {
                                // Submits on the fourth digit without a button press. The
                                // isLoading check keeps another edit from starting a second check
                                // while one is running.
                                verifyPin(scope, isLoading, onPinVerified, lockoutUntil, context, pinInput, error)
                            }
                        },
                        label = {
                            Text("الرمز (4 أرقام)")
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // Shows the counter only after at least one failure, and only while no error
                    // is set, because the failure message already includes the remaining count.
                    if (remainingAttempts < MAX_FAILED_PIN_ATTEMPTS && error.value == null) {
                        Text(
                            text = "محاولات متبقية: $remainingAttempts",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Hidden during a lockout, where the lockout explanation takes its place.
                if (error.value != null && !isLockedOut) {
                    Text(
                        text = error.value ?: "",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }

                Spacer(Modifier.height(16.dp))

                if (!isLockedOut) {
                    // Manual retry path using the same helper as auto-submit; disabled until four
                    // digits are present and while a check is in flight.
                    Button(
                        onClick = { verifyPin(scope, isLoading, onPinVerified, lockoutUntil, context, pinInput, error) },
                        enabled = pinInput.value.length == 4 && !isLoading.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        if (isLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("فتح التطبيق")
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Outside the lockout checks, so a reset can still be requested while entry is
                // blocked.
                TextButton(onClick = onForgotPin) {
                    Text("نسيت الرمز؟")
                }
            }
        }
    }
}

/**
 * Confirmation step before a PIN reset. It holds no state; onResetConfirmed and onCancel are the
 * only outcomes, and any deletion or sign-out described in its text happens in the caller's
 * handler.
 */
@Composable
fun PinResetConfirmation(
    onResetConfirmed: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 400.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.92f)
            )
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "إعادة تعيين رمز الحماية",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "سيتم حذف رمز الحماية وتسجيل خروجك من التطبيق. يلزم تسجيل الدخول بكلمة مرور الحساب مرة أخرى ثم إعداد رمز جديد. تبقى البيانات والعمليات المعلقة محفوظة.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = onCancel) {
                        Text("إلغاء")
                    }
                    // Uses the error color so the destructive choice stands apart from the plain
                    // cancel button.
                    Button(
                        onClick = onResetConfirmed,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text("إعادة التعيين")
                    }
                }
            }
        }
    }
}

/**
 * Shared by auto-submit and the unlock button. It runs PinSecurity.verifyPin off the main thread
 * and then maps each PinVerificationResult onto the screen's states or the success callback. The
 * coroutine runs in the screen's remembered scope, so it is cancelled if the screen leaves
 * composition.
 */
private fun verifyPin(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    onPinVerified: () -> Unit,
    lockoutUntil: MutableState<Long>,
    context: Context,
    pinInput: MutableState<String>,
    error: MutableState<String?>,
) {
    // Set before launching so the field and button see a check in progress right away and cannot
    // start a parallel verification.
    isLoading.value = true
    scope.launch {
        // Reads pinInput when the coroutine runs on IO, so the caller must already have stored the
        // 4-digit value.
        val result = withContext(Dispatchers.IO) {
            PinSecurity.verifyPin(context, pinInput.value)
        }
        // Cleared before any branch runs, so the button is enabled again after a failure, and no
        // failing branch leaves the spinner showing.
        isLoading.value = false
        when (result) {
            is PinVerificationResult.Success -> onPinVerified()
            is PinVerificationResult.Failed -> {
                // Clears the field so the next four digits trigger a fresh automatic check.
                error.value = "رمز غير صحيح. محاولات متبقية: ${result.remainingAttempts}"
                pinInput.value = ""
                // A failure may have started a lockout. Storing the new time switches the screen
                // to the lockout view and restarts the countdown effect.
                lockoutUntil.value = PinSecurity.lockoutUntil(context)
            }
            // Handled like a failure but with a fixed lockout message. The re-read lockout time
            // drives the countdown, while this message stays hidden during the lockout.
            PinVerificationResult.LockedOut -> {
                error.value = "تم القفل بعد محاولات فاشلة متعددة. جرب مرة أخرى بعد 30 دقيقة."
                pinInput.value = ""
                lockoutUntil.value = PinSecurity.lockoutUntil(context)
            }
            // With no stored PIN there is nothing to check, so this result unlocks the same way
            // Success does.
            PinVerificationResult.NoPinConfigured -> onPinVerified()
        }
    }
}
