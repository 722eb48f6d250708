package app.solderex.core

/** Obtains a Google proof bound to a nonce. */
interface GoogleAuthorizing {
    /**
     * Suspends until a Google ID token bound to nonce is obtained.
     */
    suspend fun authorize(nonce: String): GoogleProof
    fun cancel()
}
