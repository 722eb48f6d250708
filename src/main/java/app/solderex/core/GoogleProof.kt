package app.solderex.core

/** A Google ID token. */
data class GoogleProof(
    val idToken: String,
)
