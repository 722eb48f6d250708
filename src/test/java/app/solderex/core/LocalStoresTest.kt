/*
 * Exercises file-backed and local helpers in a fresh temporary directory. Covered are
 * AtomicFiles.write, the FileSessionRetirement marker, GuestKey generation and validation, and
 * TelegramLink's bot URL grammar, challenge and URL check. Failures are forced with real
 * file-system states, such as a non-empty directory where a file is expected.
 */
package app.solderex.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class LocalStoresTest {
    /**
     * JUnit 4 makes a new instance per test method, so each test gets its own directory.
     */
    private val dir = Files.createTempDirectory("stores").toFile()

    @Test
    fun atomicWriteReplacesWholeOrLeavesThePriorContent() {
        val target = File(dir, "blob")
        AtomicFiles.write(target, byteArrayOf(1, 2))
        AtomicFiles.write(target, byteArrayOf(3))
        assertArrayEquals(byteArrayOf(3), target.readBytes())
        // A non-empty directory at the target makes write fail, and it must throw IOException.
        val blocked = File(dir, "blocked").apply { mkdirs(); File(this, "child").writeText("x") }
        try {
            AtomicFiles.write(blocked, byteArrayOf(4))
            fail("rename over a directory landed")
        } catch (_: IOException) {
        }
        // After that failure, no temporary file may be left beside the target.
        assertFalse(File(dir, "blocked.tmp").exists())
    }

    @Test
    fun retirementMarkerTurnsOnAndOffAndFailsClosed() {
        val retirement = FileSessionRetirement(File(dir, "session"))
        assertFalse(retirement.isRetired())
        retirement.retire()
        assertTrue(retirement.isRetired())
        retirement.activate()
        assertFalse(retirement.isRetired())
        // A directory where the marker file should be cannot be read as a marker. The check must
        // then throw KEYCHAIN rather than report active.
        File(dir, "session/retired").mkdirs()
        try {
            retirement.isRetired()
            fail("an unreadable marker read as active")
        } catch (e: SessionException) {
            assertEquals(SessionError.KEYCHAIN, e.error)
        }
    }

    @Test
    fun guestKeysAreFresh43CharacterBase64Url() {
        val key = GuestKey.random()
        assertTrue(GuestKey.valid(key))
        assertFalse(key == GuestKey.random())
        // A valid key is exactly 43 base64url characters with no padding. 42 characters, 44
        // characters, a trailing '=' and a '+' all fail.
        for (bad in listOf(null, "a".repeat(42), "a".repeat(44), "a".repeat(42) + "=", "a".repeat(42) + "+"))
            assertFalse(bad, GuestKey.valid(bad))
    }

    @Test
    fun telegramLinkGrammarAndPkceChallenge() {
        // A fixed verifier is checked against its expected challenge.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", TelegramLink.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        val code = "A".repeat(32)
        assertEquals("https://t.me/solderex_bot?start=login_$code", TelegramLink.botUrl("solderex_bot", code))
        // Each pair breaks the name or code grammar: a name starting with a digit, the name bot, a
        // 31-character code, or a code ending in &.
        for ((bot, bad) in listOf("1bot1" to code, "bot" to code, "solderex_bot" to "A".repeat(31), "solderex_bot" to "A".repeat(31) + "&"))
            assertNull(TelegramLink.botUrl(bot, bad))
        assertTrue(TelegramLink.isTelegramUrl("https://t.me/solderex_bot?start=x"))
        // An http scheme, an explicit port even if it is 443, a subdomain and user info are all
        // refused.
        for (raw in listOf(null, "http://t.me/x", "https://t.me:443/x", "https://evil.t.me/x", "https://u@t.me/x"))
            assertFalse(raw, TelegramLink.isTelegramUrl(raw))
    }
}
