@file:JvmName("EncryptedSecretStoreKt")

package com.dalvara.app.data.security

/**
 * Strict standard-alphabet Base64 decoder. Any malformed input, and any length other than 32
 * bytes, becomes IllegalStateException.
 */
fun decodeDatabasePassphrase(encoded: String): ByteArray = try {
    require(encoded.isNotEmpty() && encoded.length % 4 == 0)
    val paddingCount = when {
        encoded.endsWith("==") -> 2
        encoded.endsWith("=") -> 1
        else -> 0
    }
    // For example, 44 characters with one '=' give 44 / 4 * 3 - 1 = 32 bytes.
    val decodedSize = encoded.length / 4 * 3 - paddingCount
    val decoded = ByteArray(decodedSize)
    var destination = 0
    encoded.indices.step(4).forEach { source ->
        val finalGroup = source + 4 == encoded.length
        val first = base64Digit(encoded[source])
        val second = base64Digit(encoded[source + 1])
        val third = if (encoded[source + 2] == '=' && finalGroup) 0 else base64Digit(encoded[source + 2])
        val fourth = if (encoded[source + 3] == '=' && finalGroup) 0 else base64Digit(encoded[source + 3])
        // '=' may only appear in the last group of four.
        require(finalGroup || (encoded[source + 2] != '=' && encoded[source + 3] != '='))
        // A group like "ab=c" is rejected: padding in the third place needs padding in the fourth.
        require(encoded[source + 2] != '=' || encoded[source + 3] == '=')
        decoded[destination++] = ((first shl 2) or (second ushr 4)).toByte()
        // These checks skip the output bytes that the padding stands for.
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

private fun base64Digit(value: Char): Int = when (value) {
    in 'A'..'Z' -> value.code - 'A'.code
    in 'a'..'z' -> value.code - 'a'.code + 26
    in '0'..'9' -> value.code - '0'.code + 52
    '+' -> 62
    '/' -> 63
    else -> throw IllegalArgumentException("Invalid database key encoding")
}
