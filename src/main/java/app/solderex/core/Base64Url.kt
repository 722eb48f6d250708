/*
 * Encodes bytes as URL-safe base64 with the trailing padding removed.
 */
package app.solderex.core

import java.util.Base64

/** URL-safe base64 without padding. */
internal object Base64Url {
    fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
