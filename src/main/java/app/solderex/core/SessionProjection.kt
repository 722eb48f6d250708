/*
 * Holds a server session's fields plus optional guest evidence, and turns them into a map for the
 * bridge.
 */
package app.solderex.core

import java.util.Locale
import java.util.UUID

/** ServerSession fields plus optional guest evidence. `toBridge` keeps the field order. */
data class SessionProjection(
    val userId: UUID,
    val accessToken: String,
    val expiresIn: Int,
    val guest: Boolean? = null,
    val guestOutcome: String? = null,
) {
    /**
     * The linked map keeps userId, accessToken and expiresIn in that order, and the UUID is
     * lowercased with Locale.ROOT so the device locale cannot change its text.
     */
    fun toBridge(): Map<String, Any?> = linkedMapOf<String, Any?>(
        "userId" to userId.toString().lowercase(Locale.ROOT),
        "accessToken" to accessToken,
        "expiresIn" to expiresIn,
    ).also {
        // Both false and null leave out the guest key, so only true appears.
        if (guest == true) it["guest"] = true
        if (guestOutcome != null) it["guestOutcome"] = guestOutcome
    }
}
