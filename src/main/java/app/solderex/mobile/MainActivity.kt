package app.solderex.mobile

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.solderex.core.NativeBoundary
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener
import java.net.CookieHandler

class MainActivity : BridgeActivity() {

    /** Owns the microphone prompt. Exposed so every in-page channel can reach it. */
    lateinit var microphone: MicrophonePermission
        private set

    /** Owns the notification prompt behind the recurring reminders switch. */
    lateinit var notifications: NotificationPermission
        private set

    /** Whether the deck asked to handle Back itself; cleared on every page start. */
    var backIntercepted = false

    /** Reply channel to the page's wake lock shim, so a pause can tell it the lock was released. */
    private var wakeLockReply: JavaScriptReplyProxy? = null

    /** Android Back: handed to the deck when it asked for it, otherwise the app goes to the background. */
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val web = bridge
            // Only a document from the bundled app routes, never a remote destination, receives Back.
            if (backIntercepted && web != null && NativeBoundary.bundledUrl(web.webView.url)) {
                web.triggerWindowJSEvent(BACK_EVENT)
                return
            }
            moveTaskToBack(true)
        }
    }

    /**
     * A remote destination must never inherit the deck's allowance to hold the screen awake or its
     * return handler. Any top-level page change is therefore untrusted until the bundled deck
     * signals again that it is back in control.
     */
    private val pages = object : WebViewListener() {
        override fun onPageStarted(webView: WebView) {
            // The deck has to ask again after every page start before Back is routed to it.
            backIntercepted = false
            setKeepScreenOn(false)
            // A navigation ends any in-flight session operation.
            (bridge?.getPlugin("SolderexNativeSession")?.instance as? SolderexNativeSessionPlugin)
                ?.cancelForNavigation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the Android 12+ splash until the deck palette is ready, with a hard cap so a WebView
        // that stalls before loading cannot leave the app parked on the background.
        installSplashScreen().setKeepOnScreenCondition { keepSplash }
        // After 3,000 ms the splash is released even if launchReady() never runs.
        Handler(Looper.getMainLooper()).postDelayed({ keepSplash = false }, LAUNCH_COVER_LIMIT_MS)

        // Edge-to-edge: the web content lays out behind the status/gesture bars; the bars' icon
        // contrast and backdrop are set to match the current deck by applySystemBars().
        WindowCompat.setDecorFitsSystemWindows(window, false)

        microphone = MicrophonePermission(this)
        notifications = NotificationPermission(this)

        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(SolderexNativeSessionPlugin::class.java)
        registerPlugin(SolderexNativeShellPlugin::class.java)
        registerPlugin(SolderexNativeSpeechPlugin::class.java)
        registerPlugin(SolderexNativeCalendarPlugin::class.java)
        registerPlugin(SolderexNativeAudioPlugin::class.java)
        registerPlugin(SolderexNativePushPlugin::class.java)
        registerPlugin(SolderexNativeStorePlugin::class.java)
        registerPlugin(SolderexNativeDevicePlugin::class.java)
        registerPlugin(BlockedWebViewPlugin::class.java)
        registerPlugin(BlockedHttpPlugin::class.java)
        registerPlugin(BlockedCookiesPlugin::class.java)
        // Added to the builder so the listener is already in place when super.onCreate creates the
        // bridge.
        bridgeBuilder.addWebViewListener(pages)

        super.onCreate(savedInstanceState)
        val bridge = bridge ?: return
        val webView = bridge.webView

        // Java's default cookie handler is detached so it is not a second cookie store, and
        // Capacitor's native Http and Cookies JavaScript interfaces are removed so pages cannot
        // reach them.
        CookieHandler.setDefault(null)
        webView.removeJavascriptInterface("CapacitorHttpAndroidInterface")
        webView.removeJavascriptInterface("CapacitorCookiesAndroidInterface")
        webView.webChromeClient = SolderexWebChromeClient(bridge, microphone)
        installWakeLock(webView)

        // Owned by this activity, so the callback is removed when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, back)
        // WebView applies removed interfaces and document-start scripts from the next load on, so
        // the first document is reloaded to pick them up.
        bridge.reload()
    }

    companion object {
        /** Window event the deck receives when it handles Back. */
        const val BACK_EVENT = "solderexBack"

        private val CANVAS = Color.parseColor("#F4F4F5")
        private val PLUM = Color.parseColor("#22101A")

        /** Bounded so a stuck page cannot leave the native shell on a blank launch surface. */
        private const val LAUNCH_COVER_LIMIT_MS = 3_000L

        /**
         * The shim reads the page global of this same name through string interpolation, so the
         * two cannot drift apart.
         */
        private const val WAKE_LOCK_CHANNEL = "solderexWakeLock"

        /**
         * A minimal Screen Wake Lock API for WebViews that lack one, backed by the native wake lock
         * channel: `release()` fires `release`, a hidden document is refused, and hiding the page
         * drops every sentinel.
         */
        private val WAKE_LOCK_SHIM = """
            (function () {
              if (window.top !== window || 'wakeLock' in navigator) return;
              var port = window.$WAKE_LOCK_CHANNEL;
              if (!port) return;
              var live = new Set();
              function post(message) { try { port.postMessage(message); } catch (e) {} }
              function drop(sentinel, tellNative) {
                if (sentinel._released) return;
                sentinel._released = true;
                live.delete(sentinel);
                if (tellNative && live.size === 0) post('release');
                sentinel.dispatchEvent(new Event('release'));
              }
              class WakeLockSentinel extends EventTarget {
                constructor() {
                  super();
                  this._released = false;
                  this.onrelease = null;
                  this.addEventListener('release', (event) => {
                    if (typeof this.onrelease === 'function') this.onrelease(event);
                  });
                }
                get released() { return this._released; }
                get type() { return 'screen'; }
                release() { drop(this, true); return Promise.resolve(); }
              }
              port.onmessage = function (event) {
                if (event.data === 'released') Array.from(live).forEach(function (s) { drop(s, false); });
              };
              var wakeLock = {
                request: function (type) {
                  if (type !== undefined && type !== 'screen') return Promise.reject(new TypeError('Unsupported wake lock type'));
                  if (document.visibilityState !== 'visible') {
                    return Promise.reject(new DOMException('The page is not visible', 'NotAllowedError'));
                  }
                  var sentinel = new WakeLockSentinel();
                  live.add(sentinel);
                  if (live.size === 1) post('acquire');
                  return Promise.resolve(sentinel);
                }
              };
              Object.defineProperty(navigator, 'wakeLock', { value: wakeLock, configurable: true });
              document.addEventListener('visibilitychange', function () {
                if (document.visibilityState !== 'visible') Array.from(live).forEach(function (s) { drop(s, true); });
              });
            })();
        """.trimIndent()
    }

    /** Holds the splash screen until launchReady() or the launch cap. */
    private var keepSplash = true

    override fun onPause() {
        super.onPause()
        // The screen does not stay on while the app is in the background.
        setKeepScreenOn(false)
        try {
            // Tells the shim that every sentinel is released, so page code sees `release` events.
            // A failed post is ignored because the screen flag is already cleared above.
            wakeLockReply?.postMessage("released")
        } catch (_: Exception) {
        }
    }

    private fun setKeepScreenOn(on: Boolean) =
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    /** Reapplies the last bar style after a configuration change, such as a night-mode switch. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applySystemBars(systemBarStyle)
    }

    /** The style last applied, so a configuration change can put it back. */
    private var systemBarStyle: String = "default"

    /** Matches the system bars to the deck's style and sets the window backdrop behind them. */
    fun applySystemBars(style: String) {
        systemBarStyle = style
        // Whether the system is in night mode.
        val deckIsDark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val light = NativeBoundary.lightStatusBarIcons(style, deckIsDark)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light

        // The window backdrop shows wherever the web content does not paint.
        window.setBackgroundDrawable(ColorDrawable(if (style == "light") PLUM else CANVAS))
    }

    /** Releases the splash screen once the deck is ready. */
    fun launchReady() {
        keepSplash = false
    }

    /**
     * Wires the page's `navigator.wakeLock` to the screen staying on. The shim posts `acquire` and
     * `release` over a web message listener limited to the main frame of the bundled
     * `https://localhost` origin. When the platform lacks either API the shim is not installed.
     */
    @SuppressLint("RequiresFeature")
    private fun installWakeLock(webView: WebView) {
        // Both features are needed. The listener carries the messages and the document-start
        // script installs the shim.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) return

        // The same origin rule limits both the listener and where the shim is injected.
        val origin = setOf("https://localhost")
        try {
            WebViewCompat.addWebMessageListener(webView, WAKE_LOCK_CHANNEL, origin) { _, message, sourceOrigin, isMainFrame, reply ->
                if (!isMainFrame || !NativeBoundary.bundledOrigin(sourceOrigin.toString())) return@addWebMessageListener
                // The latest sender's proxy replaces any earlier one, so onPause reaches the page
                // that last spoke.
                wakeLockReply = reply
                // Any other message data is ignored.
                when (message.data) {
                    "acquire" -> setKeepScreenOn(true)
                    "release" -> setKeepScreenOn(false)
                }
            }
            WebViewCompat.addDocumentStartJavaScript(webView, WAKE_LOCK_SHIM, origin)
        } catch (_: IllegalArgumentException) {
            // The platform rejected the registration; the page runs without the wake lock shim.
        }
    }
}
