package app.solderex.core

/**
 * Opens a Telegram bot link and suspends until the open resolves.
 */
interface TelegramAuthorizing {
    /** Suspends until the open resolves and reports whether the link opened. */
    suspend fun open(url: String): Boolean
    /** Abort a wait already in progress. */
    fun cancel()
    /** Suspending wait between polls. */
    suspend fun pause(seconds: Double)
}
