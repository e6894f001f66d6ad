/*
 * Keeps a session cookie, the signed-in tenant/user/branch identity and per-partition database
 * passphrases in private SharedPreferences. Each value is AES-GCM encrypted with its own Android
 * Keystore key. Every preference name and key alias comes from storageKey, so a logical name such
 * as "session-cookie" always maps to the same hashed slot and the same key. Session methods share
 * one process-wide lock, so the cookie, the active identity and the session binding are read and
 * written together. A cookie is returned only when both stored identities agree, and writes use
 * commit() and throw if it fails.
 */
package com.dalvara.app.data.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dalvara.app.data.local.mobileDatabaseName
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class EncryptedSecretStore(context: Context) {
    private val appContext = context.applicationContext
    private val qaNamespace = ""
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        "shamel.secure.v1$qaNamespace",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns the cookie only when it has the expected format and the active identity equals the
     * committed binding; a missing or undecryptable cookie gives null.
     */
    fun readSessionCookie(): String? = synchronized(sessionBindingLock) {
        val cookie = readSecret("session-cookie") ?: return@synchronized null
        val active = readIdentity("active-identity")
        val saved = SessionIdentityBinding.decode(readSecret("session-binding"))
        cookie.takeIf { validSessionCookie(it) && sessionIdentityMatches(active, saved) }
    }

    /**
     * Also requires the stored identity to equal the requested one, branch included; a null
     * branchId compares as an empty string, so it only matches a session saved without a branch.
     */
    fun readSessionCookieFor(
        tenantId: String,
        userId: String,
        branchId: String?,
    ): String? = synchronized(sessionBindingLock) {
        val cookie = readSecret("session-cookie") ?: return@synchronized null
        val active = readIdentity("active-identity")
        val saved = SessionIdentityBinding.decode(readSecret("session-binding"))
        val requested = SessionIdentityBinding.from(tenantId, userId, branchId)
        cookie.takeIf {
            validSessionCookie(it) && sessionIdentityMatches(active, saved, requested)
        }
    }

    /**
     * Compares tenant and user only, so a session saved for any branch of that account is
     * returned.
     */
    fun readSessionCookieForAccount(
        tenantId: String,
        userId: String,
    ): String? = synchronized(sessionBindingLock) {
        val cookie = readSecret("session-cookie") ?: return@synchronized null
        val active = readIdentity("active-identity")
        val saved = SessionIdentityBinding.decode(readSecret("session-binding"))
        val requested = SessionAccountBinding(tenantId, userId)
        cookie.takeIf {
            validSessionCookie(it) && sessionIdentityMatchesAccount(active, saved, requested)
        }
    }

    /**
     * Validation runs before taking the lock and throws IllegalArgumentException on a malformed
     * cookie or a blank tenant or user; all three entries go in one commit, so readers never see a
     * new cookie paired with an old identity.
     */
    fun saveAuthenticatedSession(
        cookie: String,
        tenantId: String,
        userId: String,
        branchId: String?,
    ) {
        require(validSessionCookie(cookie))
        require(tenantId.isNotBlank() && userId.isNotBlank())
        val identity = SessionIdentityBinding.from(tenantId, userId, branchId)
        synchronized(sessionBindingLock) {
            check(
                preferences.edit()
                    .putString(storageKey("session-cookie"), encryptSecret("session-cookie", cookie))
                    .putString(storageKey("active-identity"), encryptSecret("active-identity", identity.encode()))
                    .putString(storageKey("session-binding"), encryptSecret("session-binding", identity.encode()))
                    .commit(),
            )
        }
    }

    /**
     * Rebinds the identity only if the cookie that served the request is still the stored one, so
     * a response for a replaced or cleared session cannot attach its identity to the current
     * cookie; otherwise it returns false without writing.
     */
    fun bindVerifiedIdentity(
        cookieUsedForRequest: String?,
        tenantId: String,
        userId: String,
        branchId: String?,
    ): Boolean {
        if (!validSessionCookie(cookieUsedForRequest)) return false
        if (tenantId.isBlank() || userId.isBlank()) return false
        val identity = SessionIdentityBinding.from(tenantId, userId, branchId)
        return synchronized(sessionBindingLock) {
            val currentCookie = readSecret("session-cookie") ?: return@synchronized false
            if (currentCookie != cookieUsedForRequest) return@synchronized false
            check(
                preferences.edit()
                    .putString(storageKey("active-identity"), encryptSecret("active-identity", identity.encode()))
                    .putString(storageKey("session-binding"), encryptSecret("session-binding", identity.encode()))
                    .commit(),
            )
            true
        }
    }

    /**
     * Drops the cookie and its binding but keeps active-identity, so readActiveIdentity still
     * reports the last account afterwards; returns the commit result.
     */
    fun clearSessionCookie(): Boolean = synchronized(sessionBindingLock) {
        preferences.edit()
            .remove(storageKey("session-cookie"))
            .remove(storageKey("session-binding"))
            .commit()
    }

    /**
     * Clears only when the stored cookie equals the one the caller used; a null argument, a
     * missing cookie or a different cookie leaves storage untouched and returns false.
     */
    fun expireSessionCookieIfMatches(cookieUsedForRequest: String?): Boolean = synchronized(sessionBindingLock) {
        if (cookieUsedForRequest == null) return@synchronized false
        if (readSecret("session-cookie") != cookieUsedForRequest) return@synchronized false
        preferences.edit()
            .remove(storageKey("session-cookie"))
            .remove(storageKey("session-binding"))
            .commit()
    }

    /**
     * Branch is an empty string when the session was saved without one.
     */
    fun readActiveIdentity(): Triple<String, String, String>? = synchronized(sessionBindingLock) {
        val identity = readIdentity("active-identity")
        identity?.let { Triple(it.tenantId, it.userId, it.branchId) }
    }

    /**
     * Unlike clearSessionCookie, this also removes active-identity, leaving no session state.
     */
    fun clearAccountSession(): Boolean = synchronized(sessionBindingLock) {
        preferences.edit()
            .remove(storageKey("session-cookie"))
            .remove(storageKey("active-identity"))
            .remove(storageKey("session-binding"))
            .commit()
    }

    fun expireSessionCookie(): Boolean = clearSessionCookie()

    /**
     * Returns the 32-byte passphrase for one database partition, stored Base64-encoded under
     * "database-key:<partitionKey>"; an existing entry that cannot be decrypted or decoded throws
     * instead of being replaced, and the entry stays in place.
     */
    fun databasePassphrase(partitionKey: String): ByteArray {
        val name = "database-key:$partitionKey"
        val key = storageKey(name)
        val encoded = preferences.getString(key, null)
        if (encoded != null) return decodeDatabasePassphrase(
            decryptSecret(name, encoded) ?: throw IllegalStateException(
                "The encrypted local database key cannot be recovered; local data was preserved",
            ),
        )

        // A new key is generated only when no database file exists for this partition; a file
        // without a key makes check throw and leaves the file as it is.
        val dbName = mobileDatabaseName(partitionKey, false)
        val existingDatabase = appContext.getDatabasePath(dbName).exists()
        check(!existingDatabase) { "The local database key is missing; the existing database was preserved" }
        // 32 random bytes encode to 44 Base64 characters ending in one '=', which is the form
        // decodeDatabasePassphrase accepts.
        val generated = ByteArray(32)
        SecureRandom().nextBytes(generated)
        val generatedEncoded = Base64.encodeToString(generated, Base64.NO_WRAP)
        // writeSecret commits before the bytes are returned, so a failed save throws and the
        // caller never receives a key that was not stored.
        writeSecret(name, generatedEncoded)
        return generated
    }

    private fun readSecret(name: String): String? {
        val encoded = preferences.getString(storageKey(name), null) ?: return null
        return decryptSecret(name, encoded)
    }

    // Stored values are the GCM IV followed by the ciphertext.
    private fun decryptSecret(name: String, encoded: String): String? = try {
        // Any failure is caught and returns null, so callers treat a tampered or unreadable entry
        // as absent; this covers bad Base64, a too-short value, a key regenerated in keyFor, or a
        // failed GCM tag check.
        val combined = Base64.decode(encoded, Base64.NO_WRAP)
        // At least one byte must follow the 12-byte IV; GCM output also carries the 128-bit tag.
        require(combined.size > GCM_IV_BYTES)
        val iv = combined.copyOfRange(0, GCM_IV_BYTES)
        val ciphertext = combined.copyOfRange(GCM_IV_BYTES, combined.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, keyFor(name), GCMParameterSpec(GCM_TAG_BITS, iv))
        String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }

    private fun readIdentity(name: String): SessionIdentityBinding? =
        SessionIdentityBinding.decode(readSecret(name))

    private fun encryptSecret(name: String, value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Init without parameters lets the Keystore cipher pick a fresh random IV, as
        // setRandomizedEncryptionRequired in keyFor demands; the IV is read back and prepended so
        // decryptSecret can split it off.
        cipher.init(Cipher.ENCRYPT_MODE, keyFor(name))
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + ciphertext, Base64.NO_WRAP)
    }

    /**
     * Accepts exactly one pair such as "erp_session=ab.c-1"; trailing attributes like "; Path=/"
     * or an empty value fail, and the regex is compiled on each call.
     */
    private fun validSessionCookie(cookie: String?): Boolean =
        cookie != null && Regex("^erp_session=[A-Za-z0-9._-]+$").matches(cookie)

    private fun writeSecret(name: String, value: String) {
        check(
            preferences.edit()
                .putString(storageKey(name), encryptSecret(name, value))
                .commit(),
        )
    }

    /**
     * Each secret name gets its own AES key, aliased by its hashed name; if the alias is missing a
     * new key is created, and that key cannot decrypt values written under an earlier one.
     */
    private fun keyFor(name: String): SecretKey {
        val alias = listOf("shamel", storageKey(name)).joinToString(".")
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Hashes the name with SHA-256 and keeps the first 16 bytes as 32 lowercase hex characters;
     * masking with 0xff stops negative bytes from formatting as sign-extended "ffffff80"-style
     * text.
     */
    private fun storageKey(name: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(name.toByteArray(Charsets.UTF_8))
        return digest.take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private companion object {
        /**
         * Living in the companion, this one lock is shared by every instance in the process,
         * serializing session access across instances.
         */
        val sessionBindingLock = Any()

        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}

/**
 * Decodes standard Base64 by hand and accepts only a 32-byte result; every failure, including a
 * wrong length from check, is rethrown as one IllegalStateException.
 */
fun decodeDatabasePassphrase(encoded: String): ByteArray = try {
    require(encoded.isNotEmpty() && encoded.length % 4 == 0)
    val paddingCount = when {
        encoded.endsWith("==") -> 2
        encoded.endsWith("=") -> 1
        else -> 0
    }
    // Example: 44 characters ending in one '=' give 44 / 4 * 3 - 1 = 32 bytes.
    val decodedSize = encoded.length / 4 * 3 - paddingCount
    val decoded = ByteArray(decodedSize)
    var destination = 0
    encoded.indices.step(4).forEach { source ->
        val finalGroup = source + 4 == encoded.length
        val first = base64Digit(encoded[source])
        val second = base64Digit(encoded[source + 1])
        // '=' reads as zero only in the last group; anywhere else base64Digit rejects it.
        val third = if (encoded[source + 2] == '=' && finalGroup) 0 else base64Digit(encoded[source + 2])
        val fourth = if (encoded[source + 3] == '=' && finalGroup) 0 else base64Digit(encoded[source + 3])
        require(finalGroup || (encoded[source + 2] != '=' && encoded[source + 3] != '='))
        // Rejects a group like "AB=C", where padding is followed by a data digit.
        require(encoded[source + 2] != '=' || encoded[source + 3] == '=')
        // Four 6-bit digits hold 24 bits split into up to three bytes; toByte drops the high bits
        // left by the shifts, and the size checks skip bytes that only padding produced.
        decoded[destination++] = ((first shl 2) or (second ushr 4)).toByte()
        if (destination < decodedSize) {
            decoded[destination++] = ((second shl 4) or (third ushr 2)).toByte()
        }
        if (destination < decodedSize) {
            decoded[destination++] = ((third shl 6) or fourth).toByte()
        }
    }
    check(decodedSize == 32) { "Invalid local database key length" }
    decoded
} catch (_: Exception) {
    throw IllegalStateException("The encrypted local database key is invalid; local data was preserved")
}

/**
 * Maps the standard alphabet to 0–63; '=', '-', '_' and whitespace are rejected.
 */
private fun base64Digit(value: Char): Int = when (value) {
    in 'A'..'Z' -> value.code - 'A'.code
    in 'a'..'z' -> value.code - 'a'.code + 26
    in '0'..'9' -> value.code - '0'.code + 52
    '+' -> 62
    '/' -> 63
    else -> throw IllegalArgumentException("Invalid database key encoding")
}
