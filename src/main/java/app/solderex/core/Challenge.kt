package app.solderex.core

import java.util.UUID

/** A challenge identifier with its nonce. */
data class Challenge(
    val challengeId: UUID,
    val nonce: String,
)
