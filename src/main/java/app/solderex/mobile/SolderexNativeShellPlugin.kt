/*
 * Serves shell-level device features to the web layer over the Capacitor bridge: platform and
 * capability facts, haptics, system bar style, sharing, external links, the app's Settings page,
 * back interception, orientation and the launch-ready signal. Each bridged method runs its body
 * inside perform, which gets the call and, for most methods, the set of argument names the body
 * reads. Bad input is turned away by throwing BridgeRejection with a short code, checked against
 * NativeBoundary lists or its URL parser. Every call that touches the activity goes through
 * host(), so it answers "NOT_ACTIVE" when no MainActivity is attached.
 */
package app.solderex.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import androidx.browser.customtabs.CustomTabsIntent
import app.solderex.core.NativeBoundary
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

// The bridged native-shell plugin. Each method validates its inputs and answers
// through perform.
@CapacitorPlugin(name = "SolderexNativeShell")
class SolderexNativeShellPlugin : SolderexPlugin() {
    /**
     * Looks up the activity afresh on each call, so a body never works with a missing activity and
     * instead rejects with "NOT_ACTIVE".
     */
    fun host(): MainActivity =
        mainActivity ?: throw BridgeRejection("NOT_ACTIVE")

    @PluginMethod
    fun info(call: PluginCall) = perform(call) {
        // Google sign-in and push are worked out at call time, while the other flags are fixed;
        // "billing" goes out as null rather than false.
        js(
            Pair("platform", "android"),
            Pair("bridgeVersion", BRIDGE_VERSION),
            Pair("appVersion", "1.0.6"),
            Pair("build", "13"),
            Pair("osVersion", Build.VERSION.RELEASE),
            Pair(
                "capabilities",
                js(
                    Pair("signInWithApple", false),
                    Pair("signInWithGoogle", AndroidGoogleAuthorization.isConfigured),
                    Pair("signInWithTelegram", true),
                    Pair("onDeviceSpeech", false),
                    Pair("push", AndroidPush.isConfigured(context)),
                    Pair("billing", null),
                    Pair("launchActions", false),
                    Pair("appShortcuts", false),
                    Pair("widgetStart", false)
                ),
            ),
            Pair("store", "site"),
        )
    }

    @PluginMethod
    fun haptic(call: PluginCall) = perform(call, setOf("kind")) {
        // A missing kind, or one not listed in NativeBoundary.hapticKinds, rejects before any
        // feedback fires.
        val kind = call.getString("kind")
            ?.takeIf { it in NativeBoundary.hapticKinds }
            ?: throw BridgeRejection("INVALID_ARGUMENTS")
        // CONFIRM and REJECT exist only from Android 11 (API 30) on. For example, "success" on API
        // 29 falls back to VIRTUAL_KEY and feels the same as "impactLight".
        val api30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val feedback = when (kind) {
            "selection" -> HapticFeedbackConstants.CLOCK_TICK
            "impactLight" -> HapticFeedbackConstants.VIRTUAL_KEY
            "impactMedium" -> HapticFeedbackConstants.KEYBOARD_TAP
            "impactHeavy" -> HapticFeedbackConstants.LONG_PRESS
            "success" -> when {
                api30 -> HapticFeedbackConstants.CONFIRM
                else -> HapticFeedbackConstants.VIRTUAL_KEY
            }
            // "warning" and anything else: the system's reject haptic where
            // offered, a long press otherwise.
            else -> when {
                api30 -> HapticFeedbackConstants.REJECT
                else -> HapticFeedbackConstants.LONG_PRESS
            }
        }
        // The feedback runs on the bridge's WebView, not on the activity window.
        bridge.webView.performHapticFeedback(feedback)
        JSObject()
    }

    @PluginMethod
    fun setSystemBars(call: PluginCall) = perform(call, setOf("style")) {
        val style = call.getString("style")
            ?.takeIf { it in NativeBoundary.systemBarStyles }
            ?: throw BridgeRejection("INVALID_ARGUMENTS")
        // Only styles listed in NativeBoundary.systemBarStyles reach the activity.
        host().applySystemBars(style)
        JSObject()
    }

    @PluginMethod
    fun share(call: PluginCall) = perform(call, setOf("url", "text")) {
        val text = call.getString("text")
        // Share only a vetted external HTTPS link.
        val url = NativeBoundary.httpsExternalUrl(call.getString("url"))
        // Text must be present but may be empty, up to 2000 characters. The url must pass the
        // HTTPS check, and any failure gives the same rejection code.
        if (text == null || text.length > 2000 || url == null) {
            throw BridgeRejection("INVALID_ARGUMENTS")
        }
        // For example, empty text sends just the link, while "Look" sends "Look" and the link on
        // two lines.
        val body = if (text.isEmpty()) url else "$text\n$url"
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
        try {
            // A null title leaves the chooser's heading to the system. The chooser is started from
            // the activity, so host() can also reject here.
            host().startActivity(Intent.createChooser(intent, null))
        } catch (error: ActivityNotFoundException) {
            // No app handles text/plain. Fail readably instead of throwing past the bridge.
            throw BridgeRejection("NOT_ACTIVE")
        }
        js(Pair("result", "shared"))
    }

    @PluginMethod
    fun openExternal(call: PluginCall) = perform(call, setOf("url")) {
        // Uses the same HTTPS vetting as share; a null from the parser means the link is refused.
        val url = NativeBoundary.httpsExternalUrl(call.getString("url"))
            ?: throw BridgeRejection("INVALID_ARGUMENTS")
        // Open the link in a Custom Tab; if none can start, answer it readably.
        try {
            // The Custom Tab is launched from the host activity, with the page title shown in its
            // toolbar.
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(host(), Uri.parse(url))
        } catch (error: ActivityNotFoundException) {
            throw BridgeRejection("NOT_ACTIVE")
        }
        JSObject()
    }

    @PluginMethod
    fun setBackInterception(call: PluginCall) = perform(call, setOf("enabled")) {
        // A missing enabled value comes back null and rejects. Otherwise the flag is stored on the
        // host activity unchanged.
        val enabled = call.getBoolean("enabled") ?: throw BridgeRejection("INVALID_ARGUMENTS")
        host().backIntercepted = enabled
        JSObject()
    }

    @PluginMethod
    fun setOrientation(call: PluginCall) = perform(call, setOf("mode")) {
        // Only "portrait" and "auto" are accepted; any other mode is refused
        // rather than silently coerced.
        val orientation = when (call.getString("mode")) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> throw BridgeRejection("INVALID_ARGUMENTS")
        }
        // UNSPECIFIED hands the orientation choice back to the system and sensor.
        host().requestedOrientation = orientation
        JSObject()
    }

    @PluginMethod
    fun openSettings(call: PluginCall) = perform(call) {
        // Take the owner to this app's own Settings page, answering "NOT_ACTIVE"
        // when none resolves.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        try {
            // The intent targets this package's details page through a "package:" URI built from
            // the context's package name.
            host().startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            throw BridgeRejection("NOT_ACTIVE")
        }
        JSObject()
    }

    @PluginMethod
    fun takeLaunchAction(call: PluginCall) = perform(call) {
        // No launch actions are offered, so the action is always null.
        js(Pair("action", JSONObject.NULL))
    }

    @PluginMethod
    fun launchReady(call: PluginCall) = perform(call) {
        // Rejects with "NOT_ACTIVE" when no activity is attached. Otherwise it answers with an
        // empty object once the host has been told.
        host().launchReady()
        JSObject()
    }

    // Not offered on Android.
    @PluginMethod fun publishWidget(call: PluginCall) = unavailable(call)
    /**
     * Both widget calls hand the call straight to unavailable without reading any arguments.
     */
    @PluginMethod fun publishProgress(call: PluginCall) = unavailable(call)

    companion object {
        // Sent to the web layer as "bridgeVersion" by info.
        const val BRIDGE_VERSION = 1
    }

}
