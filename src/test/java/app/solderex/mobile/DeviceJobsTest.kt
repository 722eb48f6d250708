/*
 * Drives the speech, calendar and push plugins of a launched activity through Host, calling each
 * method by plugin and method name and checking the JSON data or the error code it answers. A call
 * answers at once. send starts a call whose answer waits on a scripted line, such as a prompt
 * reply, and await then reads that answer. line feeds one scripted event and returns its own text
 * followed by the indented lines it produced. The Before method launches a fresh host for each
 * test, so a granted permission or a handed-out route never carries over to the next test.
 */
package app.solderex.mobile

import android.content.Intent
import android.provider.CalendarContract
import app.solderex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 26-32: speech, calendar and push, launched from MainActivity and called through the bridge. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private lateinit var host: Host

    @Before
    fun launch() {
        host = Host().launch()
    }

    /**
     * The !! makes a call that yields no answer fail the test with a NullPointerException rather
     * than pass null into an assertion.
     */
    private fun call(plugin: String, method: String, options: String = "{}") = host.call(plugin, method, options)!!

    private fun push(method: String) = call("SolderexNativePush", method)

    @Test
    fun speechAnswersUnavailableWithTheMicrophoneState() {
        // Compares the whole serialised object, so the key order and the absence of any further
        // key are checked as well.
        assertEquals("""{"supported":false,"available":false,"onDevice":false,"authorized":false}""", call("SolderexNativeSpeech", "available").data.toString())
        assertEquals("unavailable", call("SolderexNativeSpeech", "start").data!!.getString("state"))
        assertEquals("", call("SolderexNativeSpeech", "poll").data!!.getString("text"))
        assertEquals("", call("SolderexNativeSpeech", "stop").data!!.getString("text"))
        // Asking for speech while the microphone was never prompted leaves the microphone
        // undetermined and reports speech as restricted.
        val state = call("SolderexNativeSpeech", "requestSpeech").data!!
        assertEquals("undetermined", state.getString("microphone"))
        assertEquals("restricted", state.getString("speech"))
    }

    @Test
    fun concurrentMicrophoneRequestsShareOnePromptAndAPermanentDenialReadsDenied() {
        val first = host.send("SolderexNativeSpeech", "requestMicrophone")
        val second = host.send("SolderexNativeSpeech", "requestMicrophone")
        // Both requests are in flight before any reply, and the single deny-always reply must
        // answer both, so exactly one produced line mentions an answered prompt.
        assertEquals(1, host.line("#prompt deny-always").count { it.contains("answered") })
        assertEquals("denied", host.await(first)!!.data!!.getString("microphone"))
        assertEquals("denied", host.await(second)!!.data!!.getString("microphone"))
        // After the permanent denial, a plain permissions query with no prompt also reads denied.
        assertEquals("denied", call("SolderexNativeSpeech", "permissions").data!!.getString("microphone"))
    }

    @Test
    fun addEventOpensTheCalendarEditor() {
        val event = """{"title":"Practice","startsAt":"2030-01-01T10:00:00+03:00","endsAt":"2030-01-01T11:00:00+03:00","location":"Home"}"""
        // Nanoseconds are dropped so the ISO string carries whole seconds.
        val start = java.time.OffsetDateTime.now().withNano(0)
        val now = """{"title":"Practice","startsAt":"$start","endsAt":"${start.plusHours(1)}","location":"Home"}"""
        // The fixed event with a +03:00 offset is refused, while the one starting at the current
        // time is accepted with added false. The editor intent shows up only after host.step runs
        // the pending work.
        assertEquals("INVALID_ARGUMENTS", call("SolderexNativeCalendar", "addEvent", event).code)
        assertEquals(false, call("SolderexNativeCalendar", "addEvent", now).data!!.getBoolean("added"))
        host.step()
        val editor = host.started.last()
        assertEquals(Intent.ACTION_INSERT, editor.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, editor.data)
        assertEquals("Home", editor.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // The end was built as start plus one hour, so the two extras must differ by 3,600,000
        // milliseconds.
        assertEquals(3_600_000L, editor.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - editor.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        // An event without endsAt is refused as invalid arguments.
        assertEquals("INVALID_ARGUMENTS", call("SolderexNativeCalendar", "addEvent", """{"title":"x","startsAt":"2030-01-01T10:00:00Z"}""").code)
        // From here on, Robolectric checks that a started intent resolves to an activity. No
        // activity is registered for the editor, so the same call that passed before now answers
        // CALENDAR_UNAVAILABLE.
        shadowOf(host.activity.application).checkActivities(true)
        assertEquals("CALENDAR_UNAVAILABLE", call("SolderexNativeCalendar", "addEvent", now).code)
    }

    @Test
    fun requestPushPromptsThenAnswersTheStatus() {
        assertEquals("undetermined", push("pushStatus").data!!.getString("permission"))
        val request = host.send("SolderexNativePush", "requestPush")
        host.line("#prompt deny")
        val status = host.await(request)!!.data!!
        assertEquals("denied", status.getString("permission"))
        // A denied status carries a null token.
        assertTrue(status.isNull("token"))
        // The generic checkPermissions and requestPermissions names answer UNAVAILABLE. Only the
        // push plugin's own methods report the permission.
        assertEquals("UNAVAILABLE", push("checkPermissions").code)
        assertEquals("UNAVAILABLE", push("requestPermissions").code)
        // After a plain deny, which is not permanent, a later request prompts again and a grant
        // turns the status to granted.
        val again = host.send("SolderexNativePush", "requestPush")
        host.line("#prompt grant")
        assertEquals("granted", host.await(again)!!.data!!.getString("permission"))
    }

    @Test
    fun aRouteFromAnIntentIsHandedOutOnce() {
        // The route from the intent is announced to the page as a window event and held for the
        // next pushStatus.
        assertTrue(host.line("#intent {\"route\":\"practice\"}").contains("  window event solderexPushRoute"))
        assertEquals("practice", push("pushStatus").data!!.getString("route"))
        // Reading the route once clears it, so the second read is null.
        assertTrue(push("pushStatus").data!!.isNull("route"))
        // An intent whose route is admin is never handed out.
        host.line("#intent {\"route\":\"admin\"}")
        assertTrue(push("pushStatus").data!!.isNull("route"))
        // A relaunch whose intent names a screen also yields a route.
        host.relaunch(Host.intent("""{"screen":"support"}"""))
        assertEquals("support", push("pushStatus").data!!.getString("route"))
        // Relaunching from recents with the same extras does not hand the route out a second time.
        host.line("#relaunch-from-recents {\"screen\":\"support\"}")
        assertTrue(push("pushStatus").data!!.isNull("route"))
    }

    @Test
    fun aPushIsShownOnItsChannelAndATapOpensItsScreen() {
        val message = """#push {"title":"Hi","body":"Practice","channel":"service","screen":"courses","id":"m1"}"""
        // Without a granted permission, the push produces nothing but its own echoed line.
        assertEquals(listOf(message), host.line(message))
        host.send("SolderexNativePush", "requestPush")
        host.line("#prompt grant")
        // After the grant, the same message is shown on the channel it names.
        assertTrue(host.line(message).contains("  notification on service: Hi / Practice"))
        // Tapping the notification posts the route event, and the message's screen becomes the
        // next route.
        assertTrue(host.line("#tap").contains("  window event solderexPushRoute"))
        assertEquals("courses", push("pushStatus").data!!.getString("route"))
        // A message with a tag and no screen is still shown on the reminders channel.
        val reminder = """#push {"title":"Later","body":"Ten minutes","channel":"reminders","tag":"r"}"""
        assertTrue(host.line(reminder).contains("  notification on reminders: Later / Ten minutes"))
    }
}
