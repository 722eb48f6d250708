package app.solderex.core

/** A Google ID token. */
internal data class GoogleProof(
    val idToken: String,
)
