package app.solderex.mobile

import android.content.Intent
import app.solderex.core.PushRules
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * SolderexNativePush (Android mirror). Works only when push is configured on the device; otherwise every
 * method answers `unavailable`. A route taken from a launch intent is held until the next `pushStatus`
 * and announced to a trusted page through a window event.
 */
@CapacitorPlugin(name = "SolderexNativePush")
class SolderexNativePushPlugin : SolderexPlugin() {
    private var pendingRoute: String? = null

    override fun load() {
        // When push is not configured, no channels are created and the launch intent's route is
        // never taken.
        if (!AndroidPush.isConfigured(context)) return
        AndroidPush.createChannels(context)
        activity?.intent?.let {
            // A launch from recents replays an old intent, so its route is consumed without being delivered.
            if (it.flags and
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
            ) {
                AndroidPush.takeRoute(it)
            } else {
                received(AndroidPush.takeRoute(it))
            }
        }
    }

    /**
     * A tap on a notification while the activity already exists arrives here instead of through
     * `load`.
     */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        if (!AndroidPush.isConfigured(context)) return
        received(AndroidPush.takeRoute(intent))
    }

    private fun received(route: String?) {
        val value = route ?: return
        // The route is stored even for an untrusted page, so a later `pushStatus` can still return
        // it.
        pendingRoute = value
        // The event carries no route; the page must call `pushStatus` to collect it.
        if (trusted()) {
            bridge.triggerWindowJSEvent(ROUTE_EVENT)
        }
    }

    @PluginMethod
    fun requestPush(call: PluginCall) {
        if (!AndroidPush.isConfigured(context)) return unavailable(call)
        perform(call) {
            val host = mainActivity ?: throw BridgeRejection("NOT_ACTIVE")
            // Waits until the notification permission prompt has settled.
            suspendCancellableCoroutine<Unit> { waiter -> host.notifications.request { waiter.resume(Unit) } }
            // The pending route is left in place so the next `pushStatus` still hands it out.
            status(REQUEST_TOKEN_TIMEOUT_MS, takeRoute = false)
        }
    }

    @PluginMethod
    fun pushStatus(call: PluginCall) {
        if (!AndroidPush.isConfigured(context)) return unavailable(call)
        perform(call) { status(STATUS_TOKEN_TIMEOUT_MS, takeRoute = true) }
    }

    @PluginMethod
    override fun checkPermissions(call: PluginCall) = unavailable(call)

    @PluginMethod
    override fun requestPermissions(call: PluginCall) = unavailable(call)

    private suspend fun status(
        tokenTimeoutMs: Long,
        takeRoute: Boolean,
    ): JSObject {
        val permission = AndroidPush.permission(context)
        // The token is fetched only when `PushRules` allows it for this permission; otherwise it
        // is null and no wait occurs.
        val token = if (!PushRules.readsToken(permission)) null else AndroidPush.token(tokenTimeoutMs)
        val route = if (takeRoute) pendingRoute else null
        // Clearing the route makes it one-shot: a second `pushStatus` returns null until a new
        // intent arrives.
        if (takeRoute) pendingRoute = null
        return js(
            "permission" to permission,
            "token" to token,
            "environment" to PushRules.ENVIRONMENT,
            "route" to route,
            "platform" to "android",
        )
    }

    companion object {
        /**
         * After a permission prompt the token may take longer to arrive, so requests wait 10 s
         * against 5 s for plain status checks.
         */
        private const val REQUEST_TOKEN_TIMEOUT_MS = 10_000L
        private const val STATUS_TOKEN_TIMEOUT_MS = 5_000L
        const val ROUTE_EVENT = "solderexPushRoute"
    }
}
