// The host's part under Robolectric, for the start command and the tests: it launches MainActivity,
// plays the bundled page (calls posted on Capacitor's `androidBridge` web-message channel from
// https://localhost, main frame), the WebView (page starts, media and dialog requests) and the device
// user (Back, prompts, pause/resume), and reports what the user would see. It holds no app logic.
package app.solderex.host

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import app.solderex.mobile.MainActivity
import app.solderex.mobile.SolderexMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A plugin call's answer: resolved data, or a rejection's message and code. */
class Answer(val data: JSONObject?, val message: String?, val code: String?) {
    val resolved get() = data != null
    override fun toString() = if (data != null) "resolved $data" else "rejected $code: $message"
}

class Host {
    lateinit var controller: ActivityController<MainActivity>
        private set
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView

    private var callbacks = 0
    private val answers: MutableMap<String, Answer> = ConcurrentHashMap()
    private val scripts = mutableListOf<String>()
    private val background = LinkedHashMap<String, String>()
    private val seen = mutableListOf<String>()
    private var prompt: String? = null
    private var promptHandled: ShadowActivity.PermissionsRequest? = null
    /** Activities the app started since the last look. */
    val started = mutableListOf<Intent>()
    private var telegram = "confirm"
    /** Notifications already reported; the shadow lists them in no set order. */
    private val notified = mutableSetOf<Notification>()
    private var shown = State()

    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    /** What the user can see of the window, compared after each step. */
    private data class State(
        val splash: Boolean = true,
        val keepScreenOn: Boolean = false,
        val orientation: Int = -1,
        val lightBars: Boolean? = null,
        val inBackground: Boolean = false,
    )

    /** Starts MainActivity as Android does, and reports the first page start as a WebView would. */
    fun launch(intent: Intent? = null): Host {
        AndroidKeyStoreProvider.install()
        AccountServer.start()
        CredentialService.install()
        startProviders()
        // On Android 13+ an app's notifications are off until POST_NOTIFICATIONS is granted.
        val app = RuntimeEnvironment.getApplication()
        if (app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifications().setNotificationsEnabled(false)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pageLoad(webView.url)
        shown = state()
        settle()
        return this
    }

    /** Android creates the manifest's content providers (FirebaseInitProvider) with the app; Robolectric doesn't. */
    private fun startProviders() {
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isNotEmpty()) return
        @Suppress("DEPRECATION")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** A new MainActivity on the same app files, as after the app process was ended. */
    fun relaunch(intent: Intent? = null): Host {
        controller.pause().stop().destroy()
        answers.clear()
        background.clear()
        return launch(intent)
    }

    private val hostView get() = Shadow.extract<HostWebView>(webView)

    private fun pageLoad(url: String?) {
        webView.loadUrl(url ?: return)
        hostView.performSuccessfulPageLoadClientCallbacks()
    }

    /** Posts a plugin call as the bundled page does and returns its callback id. */
    fun send(plugin: String, method: String, options: String = "{}"): String {
        val id = (++callbacks).toString()
        val message = JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", JSONObject(options))
        val heard = SupportLibReflectionUtil.post(webView, "androidBridge", message.toString(), BUNDLED, true, ::reply)
        check(heard) { "the bridge channel is not registered" }
        // Capacitor runs each call on its plugin thread first. Waiting until that thread has taken it
        // queues the calls' main-thread work in the order the page sent them, however busy the machine.
        val taken = CountDownLatch(1)
        activity.bridge.execute { taken.countDown() }
        taken.await(5, TimeUnit.SECONDS)
        return id
    }

    /** A plugin answer reaching the page, through the reply proxy or Capacitor's evaluated fallback. */
    private fun reply(json: String) {
        val data = JSONObject(json)
        if (!data.has("callbackId")) return
        answers[data.getString("callbackId")] = if (data.optBoolean("success")) {
            Answer(data.optJSONObject("data") ?: JSONObject(), null, null)
        } else {
            data.getJSONObject("error").let { Answer(null, it.optString("message"), it.optString("code")) }
        }
    }

    /** Sends a call and idles the app until it is answered (null when it is not, e.g. a prompt waits). */
    fun call(plugin: String, method: String, options: String = "{}"): Answer? = await(send(plugin, method, options))

    fun await(id: String, limit: Duration = Duration.ofSeconds(30)): Answer? {
        val end = System.nanoTime() + limit.toNanos()
        while (id !in answers && System.nanoTime() < end) {
            step()
            if (promptWaiting()) break
        }
        return answers.remove(id)
    }

    /** Runs what is due on the main looper, lets background work go on, and plays the device's part. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        answerPrompt()
        hostView.takeEvaluated().forEach { script ->
            if (script.startsWith(FROM_NATIVE)) reply(script.removePrefix(FROM_NATIVE).removeSuffix(")")) else scripts += script
        }
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            started += intent
            if (intent.action == Intent.ACTION_VIEW && intent.data?.host == "t.me") telegramUser(intent.data!!)
        }
        Thread.sleep(2)
    }

    /** Idles a little so posted work lands. */
    fun settle() = repeat(5) { step() }

    private fun promptWaiting(): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        return request !== promptHandled && prompt == null
    }

    /** The device user answering the open system permission prompt as `#prompt` told. */
    private fun answerPrompt() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val answer = prompt ?: return
        if (request === promptHandled) return
        promptHandled = request
        prompt = null
        val granted = answer == "grant"
        val app = shadowOf(activity.application)
        request.requestedPermissions.forEach {
            if (granted) app.grantPermissions(it) else app.denyPermissions(it)
            if (it == Manifest.permission.POST_NOTIFICATIONS) notifications().setNotificationsEnabled(granted)
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, answer == "deny")
        }
        seen += "prompt ${request.requestedPermissions.joinToString()} answered $answer"
        // As the system's permission activity returns: Activity's own dispatch also ends the request in flight.
        val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions).putExtra(
            PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED },
        )
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, result),
        )
    }

    private fun state(): State {
        val window = activity.window
        return State(
            // The splash screen holds the first frame back while its keep condition holds.
            window.decorView.viewTreeObserver.dispatchOnPreDraw(),
            window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0,
            activity.requestedOrientation,
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars,
            shadowOf(activity).isTaskMovedToBack,
        )
    }

    /** What the user would have seen since the last look: events, started activities, window changes. */
    fun observe(): List<String> {
        step()
        val out = started.map { started ->
            if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                "system prompt for ${started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString()}"
            } else "started ${describe(started)}"
        }.toMutableList()
        started.clear()
        out += seen
        seen.clear()
        scripts.forEach { script -> EVENT.findAll(script).forEach { out += "window event ${it.groupValues[1]}" } }
        scripts.clear()
        hostView.takeHaptics().forEach { out += "haptic feedback $it" }
        val now = state()
        notifications().allNotifications.filter(notified::add).forEach {
            out += "notification on ${it.channelId}: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}"
        }
        if (now.splash != shown.splash) out += "splash screen ${if (now.splash) "shown" else "gone"}"
        if (now.keepScreenOn != shown.keepScreenOn) out += "keep-screen-on ${if (now.keepScreenOn) "on" else "off"}"
        if (now.orientation != shown.orientation) out += "requested orientation ${now.orientation}"
        if (now.lightBars != shown.lightBars) out += "status bar icons ${if (now.lightBars == true) "dark on light" else "light on dark"}"
        if (now.inBackground) {
            out += "task moved to background"
            ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false)
        }
        shown = now.copy(inBackground = false)
        return out
    }

    /**
     * The Telegram user on the bot link the app opened: confirms the login with the account server
     * as the bot would, or declines it, or ignores it (`#telegram decline|ignore` sets the next one),
     * then returns to the app.
     */
    private fun telegramUser(link: Uri) {
        val answer = telegram.also { telegram = "confirm" }
        val code = link.getQueryParameter("start")?.removePrefix("login_") ?: return
        seen += "Telegram user ${answer}s the login"
        if (answer == "ignore") return
        AccountServer.telegramAnswer(code, if (answer == "decline") "decline" else TELEGRAM_USER)
        controller.pause()
        controller.resume()
    }

    private fun describe(intent: Intent): String {
        val inner = if (intent.action == Intent.ACTION_CHOOSER) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { " of ${describe(it)}" }.orEmpty()
        } else ""
        if (intent.hasExtra(CustomTabsIntent.EXTRA_SESSION)) return "Custom Tab ${intent.dataString}"
        val extras = intent.extras?.keySet()?.filter { it != Intent.EXTRA_INTENT }
            ?.joinToString(", ") { key -> "$key=${intent.extras?.get(key)}" }
        return listOfNotNull(intent.action, intent.dataString, intent.type, extras?.takeIf { it.isNotEmpty() }?.let { "{$it}" })
            .joinToString(" ") + inner
    }

    /** Plays one line of the start command and returns what to print. */
    fun line(text: String): List<String> {
        val line = text.trim()
        if (line.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        if (line.startsWith("#")) {
            out += line
            event(line.drop(1).trim().split(Regex("\\s+"), limit = 2), out)
        } else {
            val async = line.endsWith("&")
            val parts = line.removeSuffix("&").trim().split(Regex("\\s+"), limit = 2)
            val (plugin, method) = parts[0].split(".", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val id = send(plugin, method, parts.getOrElse(1) { "{}" })
            if (async) {
                background[id] = parts[0]
                out += "${parts[0]}: sent"
            } else {
                out += "${parts[0]}: ${await(id) ?: if (promptWaiting()) "waiting (a system prompt is open)".also { background[id] = parts[0] } else "no answer"}"
            }
        }
        settle()
        out += observe().map { "  $it" }
        out += answered()
        return out
    }

    /** The calls sent with `&` or left waiting that have been answered since, as lines to print. */
    private fun answered() = background.keys.filter { it in answers }.map { "${background.remove(it)}: ${answers.remove(it)}" }

    /** Waits for calls sent with `&` that are still open, as at the end of input. */
    fun finish(limit: Duration = Duration.ofSeconds(30)): List<String> {
        val out = mutableListOf<String>()
        val end = System.nanoTime() + limit.toNanos()
        while (background.isNotEmpty() && System.nanoTime() < end && !promptWaiting()) {
            step()
            out += answered()
        }
        background.values.forEach { out += "$it: no answer" }
        return out + observe().map { "  $it" }
    }

    private fun event(words: List<String>, out: MutableList<String>) {
        val argument = words.getOrNull(1)
        when (words[0]) {
            "navigate" -> pageLoad(argument)
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            "relaunch" -> relaunch(argument?.let(::intent))
            "relaunch-from-recents" -> relaunch(intent(argument ?: "{}").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
            "push" -> push(JSONObject(argument ?: "{}"))
            "tap" -> notifications().allNotifications.maxByOrNull { it.`when` }?.contentIntent?.let { controller.newIntent(shadowOf(it).savedIntent) }
                ?: out.add("  no notification to tap")
            "intent" -> controller.newIntent(intent(argument ?: "{}"))
            "post" -> argument!!.split(" ", limit = 2).let { (channel, data) ->
                val heard = SupportLibReflectionUtil.post(webView, channel, data, BUNDLED, true) { seen += "page got on $channel: $it" }
                if (!heard) out += "  nobody listens on $channel"
            }
            "prompt" -> prompt = argument
            "telegram" -> telegram = argument ?: "confirm"
            "media" -> media(argument ?: "audio")
            "dialog" -> dialog(argument ?: "alert")
            "geolocation" -> chrome().onGeolocationPermissionsShowPrompt(BUNDLED, GeolocationPermissions.Callback { origin, allow, retain ->
                seen += "geolocation for $origin: allow=$allow retain=$retain"
            })
            else -> out += "  unknown host event ${words[0]}"
        }
    }

    private fun chrome() = hostView.webChromeClient

    /**
     * FCM delivering a message to the app's messaging service: `title`, `body`, `channel`, `tag` and
     * `id` make its notification part; any other key is data.
     */
    private fun push(message: JSONObject) {
        val bundle = Bundle()
        message.keys().forEach { key ->
            bundle.putString(NOTIFICATION_KEYS[key] ?: key, message.getString(key))
        }
        if (message.has("title") || message.has("body")) bundle.putString("gcm.n.e", "1")
        Robolectric.setupService(SolderexMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    /** The page asking WebView for capture: `audio` or `video`. */
    private fun media(kind: String) {
        val resource = if (kind == "video") PermissionRequest.RESOURCE_VIDEO_CAPTURE else PermissionRequest.RESOURCE_AUDIO_CAPTURE
        chrome().onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("$BUNDLED/")
            override fun getResources() = arrayOf(resource)
            override fun grant(resources: Array<out String>) { seen += "media granted ${resources.joinToString()}" }
            override fun deny() { seen += "media denied" }
        })
    }

    /** A page dialog: `alert|confirm|prompt [FRAME-URL]`; the frame is the page itself by default. */
    private fun dialog(argument: String) {
        val (kind, frame) = argument.split(" ", limit = 2).let { it[0] to (it.getOrNull(1) ?: webView.url) }
        val before = ShadowDialog.getLatestDialog()
        val receiver = JsResult.ResultReceiver { }
        when (kind) {
            "alert" -> chrome().onJsAlert(webView, frame, "message", JsResult(receiver))
            "confirm" -> chrome().onJsConfirm(webView, frame, "message", JsResult(receiver))
            else -> chrome().onJsPrompt(webView, frame, "message", "", JsPromptResult(receiver))
        }
        val latest = ShadowDialog.getLatestDialog()
        seen += "dialog $kind ${if (latest != null && latest !== before && latest.isShowing) "shown" else "not shown"}"
    }

    companion object {
        const val BUNDLED = "https://localhost"
        const val TELEGRAM_USER = "telegram-user-1"
        private val NOTIFICATION_KEYS = mapOf(
            "title" to "gcm.n.title", "body" to "gcm.n.body", "channel" to "gcm.n.android_channel_id",
            "tag" to "gcm.n.tag", "id" to "google.message_id",
        )
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        private val EVENT = Regex("""triggerEvent\("([^"]+)", "window"""")

        /** An intent for MainActivity carrying the given string extras. */
        fun intent(extras: String): Intent {
            val json = JSONObject(extras)
            return Intent(Intent.ACTION_MAIN).apply {
                setClassName("app.solderex.mobile", MainActivity::class.java.name)
                json.keys().forEach { putExtra(it, json.getString(it)) }
            }
        }
    }
}
