/*
 * Stores and checks a four-digit PIN in encrypted shared preferences, with a failure counter and a
 * timed lockout. configurePin picks a random hex salt, encrypts the PIN plus salt under an Android
 * Keystore AES-GCM key whose alias contains the salt, and saves the hex IV and ciphertext as the
 * verifier. verifyPin later loads the key by the same alias, decrypts the verifier and compares
 * the result with the entered PIN plus salt. The counter and lockout deadline live in the same
 * preferences file, and resetPin must run before configurePin can replace an existing PIN.
 */
package com.dalvara.app.domain.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object PinSecurity {
    private const val PREFS_NAME = "shamel_pin_policy"
    private const val KEY_VERIFIER = "pin_verifier"
    private const val KEY_SALT = "pin_salt"
    private const val KEY_FAILED_COUNT = "pin_failed_count"
    private const val KEY_LOCKOUT_UNTIL = "pin_lockout_until"
    private const val KEY_CONFIGURED_AT = "pin_configured_at"

    /**
     * A PIN counts as configured only when both the verifier and the salt entries exist.
     */
    fun isPinConfigured(context: Context): Boolean {
        val prefs = pinPrefs(context)
        return prefs.contains(KEY_VERIFIER) && prefs.contains(KEY_SALT)
    }

    /**
     * Throws IllegalArgumentException for a malformed PIN or an existing one; otherwise returns
     * the commit result, so false means the preferences write failed.
     */
    fun configurePin(context: Context, pin: String): Boolean {
        require(isValidPin(pin)) { "PIN must be exactly 4 digits" }
        require(!isPinConfigured(context)) { "PIN already configured; use resetPin first" }

        val salt = generateSalt()
        val verifier = deriveVerifier(pin, salt)
        // A single commit stores the verifier, sets the counter to zero and clears any old
        // lockout.
        return pinPrefs(context).edit()
            .putString(KEY_VERIFIER, verifier)
            .putString(KEY_SALT, salt)
            .putLong(KEY_CONFIGURED_AT, System.currentTimeMillis())
            .putInt(KEY_FAILED_COUNT, 0)
            .remove(KEY_LOCKOUT_UNTIL)
            .commit()
    }

    /**
     * Lockout is checked before decryption, so while locked even the correct PIN returns LockedOut
     * and leaves the counter unchanged.
     */
    fun verifyPin(context: Context, pin: String): PinVerificationResult {
        require(isValidPin(pin)) { "PIN must be exactly 4 digits" }

        val prefs = pinPrefs(context)
        if (!prefs.contains(KEY_VERIFIER)) return PinVerificationResult.NoPinConfigured

        val lockoutUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L)
        val now = System.currentTimeMillis()
        if (lockoutUntil > now) return PinVerificationResult.LockedOut

        // If either entry is missing, verifyStoredVerifier returns false, so the attempt counts as
        // a failure.
        val storedVerifier = prefs.getString(KEY_VERIFIER, "").orEmpty()
        val salt = prefs.getString(KEY_SALT, "").orEmpty()
        return if (verifyStoredVerifier(pin, salt, storedVerifier)) {
            prefs.edit().putInt(KEY_FAILED_COUNT, 0).remove(KEY_LOCKOUT_UNTIL).commit()
            PinVerificationResult.Success
        } else {
            // The count is not cleared when a lockout expires: with a limit of 5, the fifth
            // failure locks for 30 minutes, and a sixth failure after that locks again at once
            // with zero attempts left.
            val failed = prefs.getInt(KEY_FAILED_COUNT, 0) + 1
            val editor = prefs.edit().putInt(KEY_FAILED_COUNT, failed)
            val nextLockout = if (failed >= MAX_FAILED_PIN_ATTEMPTS) {
                val until = now + PIN_LOCKOUT_MS
                editor.putLong(KEY_LOCKOUT_UNTIL, until)
                until
            } else {
                null
            }
            // Committed before the delay, so the new count is already stored while the thread
            // sleeps.
            editor.commit()
            // Slow down repeated guessing after a wrong PIN.
            try {
                Thread.sleep(PIN_FAILED_ATTEMPT_DELAY_MS)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag for callers; the failure result is still returned.
                Thread.currentThread().interrupt()
            }
            PinVerificationResult.Failed(
                remainingAttempts = maxOf(0, MAX_FAILED_PIN_ATTEMPTS - failed),
                lockedOutUntil = nextLockout,
            )
        }
    }

    /**
     * Clears every PIN entry, including the counter and lockout, after which configurePin accepts
     * a new PIN.
     */
    fun resetPin(context: Context): Boolean =
        pinPrefs(context).edit()
            .remove(KEY_VERIFIER)
            .remove(KEY_SALT)
            .remove(KEY_FAILED_COUNT)
            .remove(KEY_LOCKOUT_UNTIL)
            .remove(KEY_CONFIGURED_AT)
            .commit()

    /**
     * Returns 0 when no lockout is stored; callers compare the value with the current time, and a
     * past value means not locked.
     */
    fun lockoutUntil(context: Context): Long = pinPrefs(context).getLong(KEY_LOCKOUT_UNTIL, 0L)

    /**
     * Clamped at zero because the count can pass the limit, so 6 failures give 0 rather than -1.
     */
    fun remainingAttempts(context: Context): Int {
        val failed = pinPrefs(context).getInt(KEY_FAILED_COUNT, 0)
        return maxOf(0, MAX_FAILED_PIN_ATTEMPTS - failed)
    }

    private fun isValidPin(pin: String): Boolean = pin.length == 4 && pin.all(Char::isDigit)

    /**
     * Opens the encrypted preferences on every call, with entry names encrypted by AES256-SIV and
     * values by AES256-GCM under the master key.
     */
    private fun pinPrefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * 16 random bytes become 32 lowercase hex characters, which go into both the Keystore alias
     * and the encrypted plaintext.
     */
    private fun generateSalt(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun deriveVerifier(pin: String, saltHex: String): String {
        // Validates that the salt is well-formed hex.
        decodeHex(saltHex)
        val spec = KeyGenParameterSpec.Builder(
            "shamel_pin_$saltHex",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Reuses the Keystore key under this alias or generates one from spec; a lookup error
        // counts as no key.
        val secretKey = try {
            keyStore.getKey("shamel_pin_$saltHex", null) as? SecretKey
        } catch (e: Exception) {
            null
        } ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(spec)
            generateKey()
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher chooses one, which is read back and stored with the
        // ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val iv = cipher.iv
        // For PIN 1234 the plaintext is 4 + 32 = 36 bytes, giving 36 ciphertext bytes plus a
        // 16-byte tag.
        val encrypted = cipher.doFinal((pin + saltHex).toByteArray(Charsets.UTF_8))
        return PinVerifierPayload.encode(iv, encrypted)
    }

    private fun verifyStoredVerifier(pin: String, saltHex: String, encodedVerifier: String): Boolean {
        val payload = PinVerifierPayload.decode(encodedVerifier) ?: return false
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val secretKey = try {
            // Unlike deriveVerifier, this never creates a missing key; a missing key fails the
            // check.
            keyStore.getKey("shamel_pin_$saltHex", null) as? SecretKey
        } catch (e: Exception) {
            null
        } ?: return false

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A wrong key or an altered verifier makes the tag check in doFinal throw, which is
            // caught below and returns false.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, payload.iv))
            val actual = cipher.doFinal(payload.ciphertext)
            PinVerifierPayload.constantTimeEquals(
                expected = (pin + saltHex).toByteArray(Charsets.UTF_8),
                actual = actual,
            )
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only the length is checked here; a pair that is not hex makes toInt(16) throw
     * NumberFormatException.
     */
    private fun decodeHex(hex: String): ByteArray {
        require(hex.length % 2 == 0)
        return ByteArray(hex.length / 2) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }
}

const val MAX_FAILED_PIN_ATTEMPTS = 5
const val PIN_LOCKOUT_MS = 30L * 60L * 1000L
const val PIN_FAILED_ATTEMPT_DELAY_MS = 1_000L
