/*
 * Decodes a session response body into typed fields, failing with INVALID_RESPONSE on any missing
 * or mistyped member; projection then checks values and keeps a reduced copy. The two steps check
 * different things: an empty token or an expiry of zero passes decode and fails only in
 * projection.
 */
package app.solderex.core

import java.util.UUID

/** One server-minted account-session credential set. */
data class ServerSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    val userId: UUID,
    val guest: Boolean? = null,
    val guestOutcome: String? = null,
) {
    /** Validates the decoded response and projects the parts the app keeps. */
    fun projection(): SessionProjection {
        if (accessToken.isEmpty() || refreshToken.isEmpty() || expiresIn <= 0) {
            fail(SessionError.INVALID_RESPONSE)
        }
        // Guest false and null both project as null; only true is kept.
        return SessionProjection(
            userId,
            accessToken,
            expiresIn,
            if (guest == true) true else null,
            guestOutcome?.takeIf { it in PROJECTED_GUEST_OUTCOMES },
        )
    }

    companion object {
        val PROJECTED_GUEST_OUTCOMES = setOf("promoted", "merged", "kept")

        fun decode(body: String): ServerSession {
            val members = Json.parseObject(body) ?: fail(SessionError.INVALID_RESPONSE)
            val accessToken = members["accessToken"] as? String ?: fail(SessionError.INVALID_RESPONSE)
            val refreshToken = members["refreshToken"] as? String ?: fail(SessionError.INVALID_RESPONSE)
            // Only a Long member passes, and one outside Int range, such as 3000000000, fails
            // rather than wrapping.
            val expiresIn = (members["expiresIn"] as? Long)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
                ?: fail(SessionError.INVALID_RESPONSE)
            val user = members["user"] as? Map<*, *> ?: fail(SessionError.INVALID_RESPONSE)
            val userId = Uuids.parse(user["id"] as? String) ?: fail(SessionError.INVALID_RESPONSE)
            val guest = when (val value = members["guest"]) {
                null -> null
                is Boolean -> value
                else -> fail(SessionError.INVALID_RESPONSE)
            }
            // A present but non-string guestOutcome fails; unknown strings pass here and are
            // dropped in projection.
            val guestOutcome = members["guestOutcome"]?.let { it as? String ?: fail(SessionError.INVALID_RESPONSE) }
            return ServerSession(accessToken, refreshToken, expiresIn, userId, guest, guestOutcome)
        }
    }
}
