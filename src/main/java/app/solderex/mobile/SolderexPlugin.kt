/*
 * Base class for bridge plugins that gates native calls on the WebView's current page and on web
 * message listener support. perform checks trusted() on the main thread, requires the call's keys
 * to match allowedKeys, runs the suspend action in the shared scope, and checks trusted() again
 * before resolving. Failures become message and code pairs through failure, which defaults to
 * defaultFailure.
 */
package app.solderex.mobile

import androidx.webkit.WebViewFeature
import app.solderex.core.NativeBoundary
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

internal const val UNAVAILABLE_MESSAGE = "Недоступно на Android."

internal const val UNTRUSTED_MESSAGE = "Недоверенный источник."

abstract class SolderexPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed action from cancelling the others, and Main.immediate skips
     * redispatch when launch is already on the main thread.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Null whenever the hosting activity is not a MainActivity.
     */
    protected val mainActivity: MainActivity? get() = activity as? MainActivity

    protected fun trusted(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            NativeBoundary.bundledUrl(bridge?.webView?.url)

    /**
     * Collects only the top-level keys of the call's data; a call with no arguments gives an empty
     * set, the same as the default allowedKeys.
     */
    protected fun keys(call: PluginCall): Set<String> = buildSet {
        val iterator = call.data.keys()
        while (iterator.hasNext()) add(iterator.next())
    }

    protected fun onMain(block: () -> Unit) { bridge.executeOnMainThread { block() } }

    protected fun perform(
        call: PluginCall,
        allowedKeys: Set<String> = emptySet(),
        keysError: Pair<String, String> = "Действие недоступно." to "INVALID_ARGUMENTS",
        failure: (Throwable) -> Pair<String, String> = { defaultFailure(it) },
        action: suspend () -> JSObject,
    ) {
        onMain {
            if (!trusted()) {
                call.reject(UNTRUSTED_MESSAGE, "UNTRUSTED_ORIGIN")
                return@onMain
            }
            if (!NativeBoundary.exactKeys(keys(call), allowedKeys)) {
                call.reject(keysError.first, keysError.second)
                return@onMain
            }
            scope.launch {
                // runCatching also catches a CancellationException from a cancelled scope, so such
                // a call is rejected through failure instead of being left unanswered.
                val result = runCatching { action() }
                result.onSuccess {
                    // Re-check the origin before handing the result to the page.
                    if (!trusted()) {
                        call.reject(UNTRUSTED_MESSAGE, "UNTRUSTED_ORIGIN")
                        return@launch
                    }
                    call.resolve(it)
                }
                    .onFailure { failure(it).let { (message, code) -> call.reject(message, code) } }
            }
        }
    }

    protected fun unavailable(call: PluginCall) {
        onMain {
            if (!trusted()) call.reject(UNTRUSTED_MESSAGE, "UNTRUSTED_ORIGIN")
            else call.reject(UNAVAILABLE_MESSAGE, "UNAVAILABLE")
        }
    }

    /**
     * The scope is cancelled before the base teardown, so actions still running stop with the
     * plugin.
     */
    override fun handleOnDestroy() {
        scope.cancel()
        super.handleOnDestroy()
    }

    protected companion object {
        /**
         * A BridgeRejection keeps its own code and gets the generic message only when its message
         * is null; any other throwable maps to the generic INVALID_ARGUMENTS pair.
         */
        fun defaultFailure(error: Throwable): Pair<String, String> =
            when (error) {
                is BridgeRejection -> (error.message ?: "Действие недоступно.") to error.code
                else -> "Действие недоступно." to "INVALID_ARGUMENTS"
            }

        /**
         * A null value is stored as JSONObject.NULL so the key stays in the output, e.g. js("a" to
         * null) gives {"a":null}; the map overload passes values through unchanged.
         */
        fun js(vararg pairs: Pair<String, Any?>): JSObject = JSObject().apply {
            pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        }

        fun js(map: Map<String, Any?>): JSObject = JSObject().apply {
            map.forEach { (key, value) -> put(key, value) }
        }
    }
}
