package app.solderex.core

/**
 * The browser-login primitives: PKCE verifier and challenge, bot link and link check.
 */
object TelegramLink {
    /** Allowed bot user names. */
    private val BOT = Regex("^[A-Za-z][A-Za-z0-9_]{4,31}$")
    /** Allowed login codes. */
    private val CODE = Regex("^[A-Za-z0-9_-]{32}$")

    /** A fresh PKCE verifier. */
    fun verifier(): String = GuestKey.random()

    /** The S256 challenge for [verifier]. */
    fun challenge(verifier: String): String =
        Base64Url.encode(Sha256.digest(verifier.toByteArray(Charsets.UTF_8)))

    /** The bot link, or null when the grammar refuses it. */
    fun botUrl(bot: String, code: String): String? {
        // Bot is 5 to 32 characters starting with a letter and code is exactly 32, so neither can
        // add query or path characters.
        if (!BOT.matches(bot) || !CODE.matches(code)) return null
        return "https://t.me/$bot?start=login_$code"
    }

    /** True only for an https link to t.me without user info. */
    fun isTelegramUrl(raw: String?): Boolean =
        try {
            val uri = java.net.URI(raw ?: return false)
            // The authority must equal t.me exactly, so a port or subdomain fails; a null or
            // unparsable string gives false.
            uri.scheme == "https" && uri.rawAuthority == "t.me" && uri.rawUserInfo == null
        } catch (_: Exception) {
            false
        }

    /** Poll cadence and the longest wait. */
    const val POLL_INTERVAL_SECONDS = 2.0
    /**
     * 600 seconds at 2.0 seconds per poll allows at most 300 polls.
     */
    const val LONGEST_WAIT_SECONDS = 600
}
