/*
 * Hashes a byte array with SHA-256, getting a new MessageDigest on each call.
 */
package app.solderex.core

import java.security.MessageDigest

object Sha256 {
    fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
