package app.solderex.core

import java.security.SecureRandom

/**
 * The guest's participant key: 32 bytes of CSPRNG output, base64url-encoded (no padding) to a
 * 43-character string.
 */
internal object GuestKey {
    private val random = SecureRandom()

    /** Exactly 43 unpadded base64url characters. */
    private val SHAPE = Regex("^[A-Za-z0-9_-]{43}$")

    /** A fresh guest participant key. */
    fun random(): String {
        // 32 bytes is 256 bits, and unpadded base64url gives ceil(256/6) = 43 characters, matching
        // SHAPE.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return Base64Url.encode(bytes)
    }

    /** Shape validation only. */
    fun valid(value: String?): Boolean {
        // Null fails. Any 43-character string from the base64url alphabet passes.
        return value != null && SHAPE.matches(value)
    }
}
