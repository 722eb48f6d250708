package app.solderex.core

import java.net.URI

/**
 * The trust rules between the bundled page, Capacitor's `https://localhost`, and native code: which
 * origins and links are accepted, which call keys pass, and how page media requests are decided.
 */
object NativeBoundary {
    /** What a page's media capture request gets: granted, the system prompt decides, or denied. */
    enum class MediaDecision { GRANT, PROMPT, DENY }

    private const val AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE"

    /** The kinds SolderexNativeShellPlugin.haptic maps to feedback constants. */
    val hapticKinds = setOf("selection", "impactLight", "impactMedium", "impactHeavy", "success", "warning")

    val systemBarStyles = setOf("default", "light", "dark")

    private fun parse(raw: String?): URI? =
        try {
            raw?.let(::URI)
        } catch (_: Exception) {
            null
        }

    private fun bundled(uri: URI?): Boolean =
        uri != null && uri.scheme == "https" && uri.host == "localhost" && uri.port == -1 && uri.rawUserInfo == null

    private fun bare(uri: URI): Boolean =
        (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") && uri.rawQuery == null && uri.rawFragment == null

    /** A document of the bundled app: `https://localhost` with no port or user info. */
    fun bundledUrl(url: String?): Boolean = bundled(parse(url))

    /** The bundled origin itself, with nothing after it. */
    fun bundledOrigin(origin: String?): Boolean = parse(origin).let { bundled(it) && bare(it!!) }

    /** `https://host[:port]` of a bare https URL, or null for anything else. */
    fun apiOrigin(raw: String?): String? {
        val uri = parse(raw) ?: return null
        if (uri.scheme != "https" || uri.host.isNullOrEmpty() || uri.rawUserInfo != null || !bare(uri)) return null
        return "https://${uri.rawAuthority}"
    }

    /** The link itself when it is an https link with a host and no user info outside the bundled origin. */
    fun httpsExternalUrl(raw: String?): String? {
        val uri = parse(raw) ?: return null
        if (uri.scheme != "https" || uri.host.isNullOrEmpty() || uri.rawUserInfo != null || bundled(uri)) return null
        return raw
    }

    fun exactKeys(keys: Set<String>, allowed: Set<String>): Boolean = keys == allowed

    fun keysWithin(keys: Set<String>, allowed: Set<String>, required: Set<String>): Boolean =
        allowed.containsAll(keys) && keys.containsAll(required)

    /** Light icons on the dark backdrop for "light", dark icons for "dark", night mode for "default". */
    fun lightStatusBarIcons(style: String, deckIsDark: Boolean): Boolean = when (style) {
        "light" -> false
        "dark" -> true
        else -> !deckIsDark
    }

    /** Only the bundled origin asking for audio capture alone is granted, or prompted for. */
    fun mediaCaptureDecision(origin: String?, resources: List<String>, microphoneGranted: Boolean): MediaDecision = when {
        !bundledOrigin(origin) || resources.isEmpty() || resources.any { it != AUDIO_CAPTURE } -> MediaDecision.DENY
        microphoneGranted -> MediaDecision.GRANT
        else -> MediaDecision.PROMPT
    }
}
