package app.solderex.core

/**
 * Push contract. A notification payload is untrusted: only known values
 * projected here reach routes or channels.
 */
object PushRules {
    /** Routes a notification may open. */
    val routes = setOf("today", "practice", "notifications")

    /** Screens a notification may open: every route plus the extra overlays. */
    val screens = routes + setOf("support", "courses")

    const val CHANNEL_REMINDERS = "reminders"
    const val CHANNEL_SERVICE = "service"
    val channels = setOf(CHANNEL_REMINDERS, CHANNEL_SERVICE)

    const val ENVIRONMENT = "production"

    /**
     * At least 8 prefix characters, a colon, then 40 to 4000 segment characters. token() also caps
     * the whole string at 4100 characters before matching.
     */
    private val TOKEN = Regex("""^[A-Za-z0-9_-]{8,}:[A-Za-z0-9_:-]{40,4000}$""")

    /** A known screen wins over a known route; everything else is no route. */
    fun route(route: String?, screen: String?): String? = when {
        // Screens include every route, so the screen is checked first; an unknown screen falls
        // back to the route.
        screen != null && screen in screens -> screen
        route != null && route in routes -> route
        else -> null
    }

    /** A credential with prefix and segment separator survives; anything else is no credential. */
    fun token(raw: String?): String? = raw?.takeIf { it.length <= 4100 && TOKEN.matches(it) }

    /**
     * A null or unknown channel always falls back to reminders, never to service.
     */
    fun channel(raw: String?): String = raw?.takeIf { it in channels } ?: CHANNEL_REMINDERS

    /** Not enabled is "undetermined" only while a runtime prompt is still pending; otherwise "denied". */
    fun permission(enabled: Boolean, asksAtRuntime: Boolean, asked: Boolean): String = when {
        enabled -> "granted"
        asksAtRuntime && !asked -> "undetermined"
        else -> "denied"
    }

    /** The token is read for every permission state except "undetermined". */
    fun readsToken(permission: String): Boolean = permission != "undetermined"
}
