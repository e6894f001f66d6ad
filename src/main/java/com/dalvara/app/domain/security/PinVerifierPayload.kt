/*
 * Converts between an AES-GCM IV plus ciphertext and the single lowercase hex string stored as the
 * verifier, and compares decrypted bytes.
 */
package com.dalvara.app.domain.security

import java.security.MessageDigest

data class PinVerifierPayload(
    val iv: ByteArray,
    val ciphertext: ByteArray,
) {
    companion object {
        fun encode(iv: ByteArray, ciphertext: ByteArray): String {
            // The 12-byte IV comes first, so decode can split the bytes at a fixed offset.
            require(iv.size == 12) { "Invalid AES-GCM IV" }
            require(ciphertext.size >= 16) { "Invalid AES-GCM ciphertext" }
            return (iv + ciphertext).joinToString("") { "%02x".format(it) }
        }

        fun decode(encoded: String): PinVerifierPayload? {
            // At least (12 + 16) * 2 = 56 hex characters are needed for an IV and a tag; any pair
            // that is not hex makes decode return null.
            if (encoded.length % 2 != 0 || encoded.length < (12 + 16) * 2) return null
            val bytes = ByteArray(encoded.length / 2) { index ->
                encoded.substring(index * 2, index * 2 + 2).toIntOrNull(16)?.toByte()
                    ?: return null
            }
            return PinVerifierPayload(
                iv = bytes.copyOfRange(0, 12),
                ciphertext = bytes.copyOfRange(12, bytes.size),
            )
        }

        /**
         * MessageDigest.isEqual returns false when the lengths differ and otherwise checks every
         * byte.
         */
        fun constantTimeEquals(expected: ByteArray, actual: ByteArray): Boolean =
            MessageDigest.isEqual(expected, actual)
    }
}
