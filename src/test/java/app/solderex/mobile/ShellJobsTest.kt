/*
 * Exercises the shell plugin and the WebView page rules of a launched activity. Each call goes
 * through Host by plugin and method name and is checked by its resolved data, its error code, or
 * the intents, window flags and observed lines it leaves behind. Most methods are checked both for
 * their effect and for refusing an unknown or ill-typed value with INVALID_ARGUMENTS. Scripted
 * lines such as #back, #navigate, #prompt and #post act as user and page events. Navigating away
 * from the bundled origin takes away what the page was allowed, and several tests rely on that.
 */
package app.solderex.mobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import androidx.core.view.WindowCompat
import app.solderex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-16, 33 and 34: MainActivity launched, each call posted through the bridge channel. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private lateinit var host: Host

    @Before
    fun launch() {
        host = Host().launch()
    }

    private fun call(plugin: String, method: String, options: String = "{}") = host.call(plugin, method, options)!!

    private fun shell(method: String, options: String = "{}") = call("SolderexNativeShell", method, options)

    /**
     * Runs one step of pending work and then returns the most recently started intent, which is
     * the one a just-resolved call launched.
     */
    private fun started(): Intent = host.step().let { host.started.last() }

    private fun keepsScreenOn() =
        host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun launchHoldsTheSplashUntilLaunchReadyAndInstallsTheShell() {
        // Nothing is observed before launchReady, because the splash is still held.
        assertTrue(host.observe().isEmpty())
        // The first returned line is the call's own text, dropped here, so the splash leaving must
        // be the only effect.
        assertEquals(listOf("splash screen gone"), host.line("SolderexNativeShell.launchReady {}").drop(1).map { it.trim() })
        // Launch also installed the app's chrome client and registered the session plugin under
        // its short name.
        assertTrue(host.activity.bridge.webView.webChromeClient is SolderexWebChromeClient)
        assertEquals("SolderexNativeSessionPlugin", host.activity.bridge.getPlugin("SolderexNativeSession").instance.javaClass.simpleName)
    }

    @Test
    fun splashIsReleasedAfterThreeSecondsWithoutLaunchReady() {
        // Without launchReady, the splash is released after enough steps, here 70, and that is the
        // only observation.
        repeat(70) { host.step() }
        assertEquals(listOf("splash screen gone"), host.observe())
    }

    @Test
    fun infoAnswersAndChecksItsKeys() {
        val info = shell("info")
        assertEquals(1, info.data!!.getInt("bridgeVersion"))
        assertFalse(info.data!!.getJSONObject("capabilities").getBoolean("signInWithApple"))
        // An unknown key makes even the argument-free info call fail.
        assertEquals("INVALID_ARGUMENTS", shell("info", """{"x":1}""").code)
    }

    @Test
    fun hapticMapsKindsAndRefusesUnknownOnes() {
        assertTrue(shell("haptic", """{"kind":"impactHeavy"}""").resolved)
        // impactHeavy maps to the LONG_PRESS haptic constant.
        assertEquals(listOf("haptic feedback ${HapticFeedbackConstants.LONG_PRESS}"), host.observe())
        assertEquals("INVALID_ARGUMENTS", shell("haptic", """{"kind":"boom"}""").code)
        // A missing kind is refused just like an unknown one.
        assertEquals("INVALID_ARGUMENTS", shell("haptic").code)
    }

    @Test
    fun setSystemBarsSetsIconContrastAndRefusesUnknownStyles() {
        val bars = WindowCompat.getInsetsController(host.activity.window, host.activity.window.decorView)
        assertTrue(shell("setSystemBars", """{"style":"light"}""").resolved)
        // The light style turns the light status-bar appearance off, which gives dark icons, and
        // the dark style turns it on.
        assertFalse(bars.isAppearanceLightStatusBars)
        assertTrue(shell("setSystemBars", """{"style":"dark"}""").resolved)
        assertTrue(bars.isAppearanceLightStatusBars)
        assertEquals("INVALID_ARGUMENTS", shell("setSystemBars", """{"style":"neon"}""").code)
    }

    @Test
    fun shareOpensTheChooserForAVettedLink() {
        assertEquals("shared", shell("share", """{"url":"https://example.com/a","text":"Look"}""").data!!.getString("result"))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("Look\nhttps://example.com/a", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // A plain http link is refused, and so is a link to localhost.
        assertEquals("INVALID_ARGUMENTS", shell("share", """{"url":"http://example.com/a","text":"Look"}""").code)
        assertEquals("INVALID_ARGUMENTS", shell("share", """{"url":"https://localhost/x","text":""}""").code)
    }

    @Test
    fun shareWithNoHandlerAnswersNotActive() {
        shadowOf(host.activity.application).checkActivities(true)
        // With intent resolution checked and no share target, the call answers NOT_ACTIVE instead
        // of throwing.
        assertEquals("NOT_ACTIVE", shell("share", """{"url":"https://example.com/a","text":""}""").code)
    }

    @Test
    fun openExternalLaunchesACustomTab() {
        assertTrue(shell("openExternal", """{"url":"https://example.com/b"}""").resolved)
        assertEquals("https://example.com/b", started().dataString)
        // A URL with user info is refused.
        assertEquals("INVALID_ARGUMENTS", shell("openExternal", """{"url":"https://user@example.com/"}""").code)
    }

    @Test
    fun backGoesToThePageOnlyWhenItAskedAndUntilThePageChanges() {
        // By default, back moves the task to the background.
        assertEquals(listOf("task moved to background"), host.line("#back").drop(1).map { it.trim() })
        assertTrue(shell("setBackInterception", """{"enabled":true}""").resolved)
        // Once the page asks for interception, back becomes a solderexBack window event.
        assertEquals(listOf("window event solderexBack"), host.line("#back").drop(1).map { it.trim() })
        host.line("#navigate https://localhost/")
        // A navigation resets the interception, so back backgrounds the task again.
        assertEquals(listOf("task moved to background"), host.line("#back").drop(1).map { it.trim() })
        // enabled must be a boolean; a string is refused.
        assertEquals("INVALID_ARGUMENTS", shell("setBackInterception", """{"enabled":"yes"}""").code)
    }

    @Test
    fun setOrientationLocksPortraitOrFreesIt() {
        assertTrue(shell("setOrientation", """{"mode":"portrait"}""").resolved)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        assertTrue(shell("setOrientation", """{"mode":"auto"}""").resolved)
        // auto maps to SCREEN_ORIENTATION_UNSPECIFIED, which leaves rotation to the system.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        assertEquals("INVALID_ARGUMENTS", shell("setOrientation", """{"mode":"sideways"}""").code)
    }

    @Test
    fun openSettingsShowsThisAppsDetails() {
        assertTrue(shell("openSettings").resolved)
        val intent = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings screen targets this app's own package through a package: URI.
        assertEquals("package:app.solderex.mobile", intent.dataString)
    }

    @Test
    fun launchActionIsNullAndWidgetsAreUnavailable() {
        assertTrue(shell("takeLaunchAction").data!!.isNull("action"))
        assertEquals("UNAVAILABLE", shell("publishWidget").code)
        assertEquals("UNAVAILABLE", shell("publishProgress").code)
    }

    @Test
    fun wakeLockChannelHoldsTheScreenUntilReleaseOrPause() {
        // #post sends a page message on the solderexWakeLock channel. acquire sets
        // FLAG_KEEP_SCREEN_ON and release clears it.
        host.line("#post solderexWakeLock acquire")
        assertTrue(keepsScreenOn())
        host.line("#post solderexWakeLock release")
        assertFalse(keepsScreenOn())
        host.line("#post solderexWakeLock acquire")
        // Pausing while the lock is held clears the flag and tells the page it was released.
        assertTrue(host.line("#pause").contains("  page got on solderexWakeLock: released"))
        assertFalse(keepsScreenOn())
    }

    @Test
    fun pageStartClearsKeepScreenOn() {
        host.line("#post solderexWakeLock acquire")
        // Starting a new page load clears a held keep-screen-on flag.
        host.line("#navigate https://example.com/")
        assertFalse(keepsScreenOn())
    }

    @Test
    fun pagePermissionsFollowTheBundledOriginRules() {
        // The first audio request raises the system prompt for the microphone permission.
        assertEquals("  system prompt for android.permission.RECORD_AUDIO", host.line("#media audio")[1])
        assertEquals("  prompt android.permission.RECORD_AUDIO answered grant", host.line("#prompt grant")[1])
        // Once the permission is granted, a second request grants audio capture directly without a
        // prompt.
        assertEquals(listOf("#media audio", "  media granted android.webkit.resource.AUDIO_CAPTURE"), host.line("#media audio"))
        // Video is denied even after the audio grant.
        assertEquals(listOf("#media video", "  media denied"), host.line("#media video"))
        // Geolocation is refused and not retained for the bundled origin.
        assertEquals("  geolocation for https://localhost: allow=false retain=false", host.line("#geolocation")[1])
        // Prompt and confirm dialogs are suppressed, including a confirm that names another
        // origin, while an alert is shown.
        assertEquals("  dialog prompt not shown", host.line("#dialog prompt")[1])
        assertEquals("  dialog confirm not shown", host.line("#dialog confirm https://example.com/")[1])
        assertEquals("  dialog alert shown", host.line("#dialog alert")[1])
        host.line("#navigate https://example.com/")
        // After navigating away, the page loses even the audio it was granted and its alerts.
        assertTrue(host.line("#media audio").contains("  media denied"))
        assertTrue(host.line("#dialog alert").contains("  dialog alert not shown"))
    }

    @Test
    fun untrustedPageIsRefusedEverywhere() {
        host.line("#navigate https://example.com/")
        // Every plugin refuses calls from a page outside the bundled origin.
        assertEquals("UNTRUSTED_ORIGIN", shell("info").code)
        assertEquals("UNTRUSTED_ORIGIN", call("SolderexNativeStore", "products").code)
    }

    @Test
    fun closedSurfacesRefuseEveryCall() {
        // These plugins, including Capacitor's own WebView, Http and Cookies plugins, answer
        // UNAVAILABLE for the listed methods, and the plugin name labels a failure.
        for ((plugin, method) in listOf(
            "WebView" to "setServerBasePath", "CapacitorHttp" to "request", "CapacitorCookies" to "getCookies",
            "SolderexNativeAudio" to "start", "SolderexNativeDevice" to "configure", "SolderexNativeStore" to "purchase",
        )) assertEquals(plugin, "UNAVAILABLE", call(plugin, method).code)
    }
}
