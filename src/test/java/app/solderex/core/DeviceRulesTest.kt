/*
 * Checks CalendarDraft.parse bounds against a fixed clock. Also checks how PushRules maps routes,
 * channels, push tokens and permission states. Most failing cases change one input of a passing
 * draft or token, so each case isolates one rule.
 */
package app.solderex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRulesTest {
    /**
     * The fixed now keeps the window checks independent of the real date.
     */
    private val now = java.time.OffsetDateTime.parse("2026-12-16T12:00:00Z").toInstant().toEpochMilli()

    /**
     * Location is always passed as blank, which the parsed draft reports as null.
     */
    private fun draft(start: String, end: String, title: String? = "Practice", notes: String? = null) =
        CalendarDraft.parse(title, start, end, notes, "  ", now)

    @Test
    fun calendarDraftBounds() {
        // 10:00+03:00 is 07:00Z, so the span to 08:00Z is one hour, 3,600,000 ms. The notes come
        // back trimmed.
        val ok = draft("2026-12-17T10:00:00+03:00", "2026-12-17T08:00:00Z", notes = " n ")!!
        assertEquals(3_600_000L, ok.endsAtMillis - ok.startsAtMillis)
        assertEquals("n", ok.notes)
        assertNull(ok.location)
        // A span of exactly 24 hours passes, and one second more fails.
        assertNotNull(draft("2026-12-17T10:00:00Z", "2026-12-18T10:00:00Z"))
        assertNull(draft("2026-12-17T10:00:00Z", "2026-12-18T10:00:01Z"))
        // A zero-length span fails, and so do times without an offset.
        assertNull(draft("2026-12-17T10:00:00Z", "2026-12-17T10:00:00Z"))
        assertNull(draft("2026-12-17T10:00:00", "2026-12-17T11:00:00"))
        // A start more than a year after now fails, and so does one about a year before it.
        assertNull(draft("2028-01-01T10:00:00Z", "2028-01-01T11:00:00Z"))
        assertNull(draft("2025-12-01T10:00:00Z", "2025-12-01T11:00:00Z"))
        // A title must be non-blank and single-line. Notes of 2001 characters fail.
        assertNull(draft("2026-12-17T10:00:00Z", "2026-12-17T11:00:00Z", title = " "))
        assertNull(draft("2026-12-17T10:00:00Z", "2026-12-17T11:00:00Z", title = "a\nb"))
        assertNull(draft("2026-12-17T10:00:00Z", "2026-12-17T11:00:00Z", notes = "n".repeat(2001)))
    }

    @Test
    fun pushRules() {
        assertEquals("support", PushRules.route("today", "support"))
        assertEquals("today", PushRules.route("today", "nowhere"))
        assertNull(PushRules.route("support", null))
        assertEquals("service", PushRules.channel("service"))
        assertEquals("reminders", PushRules.channel("ads"))
        assertEquals("reminders", PushRules.channel(null))
        // Eight characters, a colon and 40 more pass unchanged. Each bad case breaks one part: a
        // seven-character prefix, 39 characters after the colon, far too many characters, or a
        // space in place of the colon.
        assertEquals("abcdefgh:" + "x".repeat(40), PushRules.token("abcdefgh:" + "x".repeat(40)))
        for (bad in listOf(null, "abcdefg:" + "x".repeat(40), "abcdefgh:" + "x".repeat(39), "abcdefgh:" + "x".repeat(4001), "abcdefgh " + "x".repeat(40)))
            assertNull(PushRules.token(bad))
        // A true first argument gives granted. Otherwise a true third argument or a false second
        // argument gives denied; the one remaining case here gives undetermined.
        assertEquals("granted", PushRules.permission(true, true, false))
        assertEquals("undetermined", PushRules.permission(false, true, false))
        assertEquals("denied", PushRules.permission(false, true, true))
        assertEquals("denied", PushRules.permission(false, false, false))
        // Of these two states, only undetermined skips reading the token.
        assertFalse(PushRules.readsToken("undetermined"))
        assertTrue(PushRules.readsToken("denied"))
    }
}
