/*
 * Checks NativeBoundary's rules case by case: which URLs and origins count as the bundled app, and
 * which API origins and external links are accepted. It also checks exact and bounded key sets,
 * status bar icon choice and media capture decisions. Most rejected inputs change one part of an
 * accepted one, such as the scheme, port, user info, host, path or query.
 */
package app.solderex.core

import app.solderex.core.NativeBoundary.MediaDecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeBoundaryTest {
    private val audio = "android.webkit.resource.AUDIO_CAPTURE"

    @Test
    fun onlyTheBundledOriginIsBundled() {
        // A bundled URL may carry any path, query and fragment; only the scheme, host, port and
        // user info are checked.
        assertTrue(NativeBoundary.bundledUrl("https://localhost/deck?x=1#y"))
        // localhost.example is a different host, and "not a url" fails URI parsing, so parse gives
        // null.
        for (url in listOf(null, "", "http://localhost/", "https://localhost:8443/", "https://u@localhost/", "https://localhost.example/", "not a url"))
            assertFalse(url, NativeBoundary.bundledUrl(url))
        assertTrue(NativeBoundary.bundledOrigin("https://localhost"))
        // The origin form allows a lone slash but no other path.
        assertTrue(NativeBoundary.bundledOrigin("https://localhost/"))
        assertFalse(NativeBoundary.bundledOrigin("https://localhost/deck"))
    }

    @Test
    fun apiOriginAcceptsOnlyABareHttpsOrigin() {
        assertEquals("https://api.service.example", NativeBoundary.apiOrigin("https://api.service.example"))
        for (raw in listOf(null, "http://api.service.example", "https://api.service.example/v1", "https://api.service.example?x", "https://u@api.service.example", "https://"))
            assertNull(raw, NativeBoundary.apiOrigin(raw))
    }

    @Test
    fun externalLinksAreHttpsWithAHostOutsideTheBundle() {
        assertEquals("https://example.com/a?b", NativeBoundary.httpsExternalUrl("https://example.com/a?b"))
        // Credentials, an empty host and a javascript: link are refused, and so is any link into
        // the bundled origin.
        for (raw in listOf(null, "http://example.com/", "https://localhost/x", "https://u:p@example.com/", "https:///x", "javascript:alert(1)"))
            assertNull(raw, NativeBoundary.httpsExternalUrl(raw))
    }

    @Test
    fun keyRules() {
        assertTrue(NativeBoundary.exactKeys(setOf("kind"), setOf("kind")))
        // exactKeys needs set equality, so a missing key or an extra key fails.
        assertFalse(NativeBoundary.exactKeys(emptySet(), setOf("kind")))
        assertFalse(NativeBoundary.exactKeys(setOf("kind", "x"), setOf("kind")))
        val allowed = setOf("a", "b", "c")
        // keysWithin accepts any subset of allowed that still contains every required key.
        assertTrue(NativeBoundary.keysWithin(setOf("a", "b"), allowed, setOf("a")))
        assertFalse(NativeBoundary.keysWithin(setOf("a", "d"), allowed, setOf("a")))
        assertFalse(NativeBoundary.keysWithin(setOf("b"), allowed, setOf("a")))
    }

    @Test
    fun barIconsContrastWithTheBackdrop() {
        // "light" gives false and "dark" gives true whatever the second argument. "default" gives
        // the inverse of the second argument.
        assertFalse(NativeBoundary.lightStatusBarIcons("light", false))
        assertTrue(NativeBoundary.lightStatusBarIcons("dark", true))
        assertTrue(NativeBoundary.lightStatusBarIcons("default", false))
        assertFalse(NativeBoundary.lightStatusBarIcons("default", true))
    }

    @Test
    fun mediaCaptureIsAudioAloneFromTheBundledOrigin() {
        // The origin counts with or without a trailing slash. With microphone access already
        // granted the answer is GRANT; without it, PROMPT.
        assertEquals(MediaDecision.GRANT, NativeBoundary.mediaCaptureDecision("https://localhost/", listOf(audio), true))
        assertEquals(MediaDecision.PROMPT, NativeBoundary.mediaCaptureDecision("https://localhost", listOf(audio), false))
        assertEquals(MediaDecision.DENY, NativeBoundary.mediaCaptureDecision("https://example.com/", listOf(audio), true))
        // Any resource other than audio capture, even alongside it, is denied, and so is an empty
        // list.
        assertEquals(MediaDecision.DENY, NativeBoundary.mediaCaptureDecision("https://localhost/", listOf(audio, "android.webkit.resource.VIDEO_CAPTURE"), true))
        assertEquals(MediaDecision.DENY, NativeBoundary.mediaCaptureDecision("https://localhost/", emptyList(), true))
    }
}
