/*
 * Stores a refresh token with its user and status as JSON and reads it back, rejecting any
 * malformed field with a KEYCHAIN failure.
 */
package app.solderex.core

import java.util.UUID

/** A stored refresh credential and its encoded form. */
data class RefreshCredential(
    val userId: UUID,
    val token: String,
    val status: Status,
    val guest: Boolean? = null,
) {
    enum class Status(val wire: String) {
        ACTIVE("active"),
        ROTATING("rotating"),
        REVOKING("revoking"),
    }

    fun encode(): String {
        val members = linkedMapOf<String, Any?>("userId" to userId.toString(), "token" to token, "status" to status.wire)
        // The guest key is written only when set, so decode reads a missing key back as null.
        if (guest != null) members["guest"] = guest
        return Json.encode(members)
    }

    companion object {
        /** Never surfaces a fragment of the stored secret. */
        fun decode(text: String): RefreshCredential {
            val members = Json.parseObject(text) ?: fail(SessionError.KEYCHAIN)
            val userId = Uuids.parse(members["userId"] as? String) ?: fail(SessionError.KEYCHAIN)
            // An empty token fails like a missing one.
            val token = (members["token"] as? String)?.takeIf { it.isNotEmpty() }
                ?: fail(SessionError.KEYCHAIN)
            // Status matches on the wire string, not the enum name.
            val status = Status.entries.find { it.wire == members["status"] } ?: fail(SessionError.KEYCHAIN)
            return RefreshCredential(userId, token, status, members["guest"] as? Boolean)
        }
    }
}
