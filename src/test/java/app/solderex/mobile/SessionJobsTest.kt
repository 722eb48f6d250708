/*
 * Runs the session plugin's sign-in flows end to end against the local AccountServer over HTTPS,
 * with a freshly launched Host for each test. Calls are checked by the JSON they answer or by
 * their SessionError code. The Telegram flow is steered by scripted lines that make the bot user
 * confirm, decline or ignore the login. AccountServer is a single object, so its users, accounts
 * and refresh tokens persist across tests in one JVM while each test starts with a new Host.
 */
package app.solderex.mobile

import app.solderex.core.BlobCredentialStorage
import app.solderex.core.HttpNativeSessionApi
import app.solderex.core.SessionError
import app.solderex.core.SessionException
import app.solderex.host.AccountServer
import app.solderex.host.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 17-25: page -> SolderexNativeSessionPlugin -> SessionCoordinator -> the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private lateinit var host: Host

    @Before
    fun launch() {
        host = Host().launch()
    }

    private fun session(method: String, options: String = "{}") = host.call("SolderexNativeSession", method, options)!!

    private val review = """{"login":"${AccountServer.REVIEW_LOGIN}","password":"${AccountServer.REVIEW_PASSWORD}"}"""

    /**
     * Reads the refresh token the app stored, opening the same file and alias through
     * BlobCredentialStorage. The !! fails the test when nothing is stored.
     */
    private fun storedRefreshToken() = BlobCredentialStorage(
        KeystoreBlobStore(File(host.activity.noBackupFilesDir, "solderex-session/refresh.bin"), "app.solderex.mobile.hybrid.session"),
    ).read()!!.token

    @Test
    fun guestThenReviewLoginPromotesTheGuest() {
        val guest = session("startGuest").data!!
        assertTrue(guest.getBoolean("guest"))
        val account = session("reviewLogin", review).data!!
        // The guest key is promoted when the review account is new. If the account already exists
        // from an earlier test in the same JVM, the server answers merged, so both outcomes are
        // accepted.
        assertTrue(account.getString("guestOutcome") in setOf("promoted", "merged"))
        // 3600 is the expiresIn the account server puts in every session it issues.
        assertEquals(3600, account.getInt("expiresIn"))
    }

    @Test
    fun reviewLoginMistakesAnswerAuthenticationRequired() {
        // Covers a wrong password, a blank login and an unexpected extra key. Each must map to the
        // authentication code, and the options string labels a failing case.
        for (options in listOf(
            """{"login":"${AccountServer.REVIEW_LOGIN}","password":"wrong"}""",
            """{"login":" ","password":"x"}""",
            """{"login":"a","password":"x","extra":1}""",
        )) assertEquals(options, SessionError.AUTHENTICATION.code, session("reviewLogin", options).code)
    }

    @Test
    fun signInWithGoogleExchangesANonceBoundIdToken() {
        val first = session("signInWithGoogle").data!!
        // The server keys accounts by the ID token's subject, so a second sign-in with the same
        // subject reaches the same user.
        assertEquals(first.getString("userId"), session("signInWithGoogle").data!!.getString("userId"))
    }

    @Test
    fun signInWithTelegramWaitsForTheBotConfirmation() {
        val telegram = host.line("SolderexNativeSession.signInWithTelegram {}")
        // The first returned line is the resolved call, and the bot's confirmation also appears
        // among the lines, so one scripted line both starts the sign-in and lets it complete.
        assertTrue(telegram[0], telegram[0].startsWith("SolderexNativeSession.signInWithTelegram: resolved {\"userId\""))
        assertTrue(telegram.contains("  Telegram user confirms the login"))
        host.line("#telegram decline")
        // After a decline line the next sign-in fails as cancelled; the server answers a declined
        // attempt with 409.
        assertEquals(SessionError.CANCELLED.code, session("signInWithTelegram").code)
    }

    @Test
    fun restoreSurvivesARelaunchThroughTheEncryptedCredential() {
        assertTrue(session("restoreSession").data!!.isNull("session"))
        val signedIn = session("reviewLogin", review).data!!
        // Before a relaunch, restore returns the live session with the same access token.
        assertEquals(signedIn.getString("accessToken"), session("restoreSession").data!!.getJSONObject("session").getString("accessToken"))
        host.relaunch()
        val restored = session("restoreSession").data!!.getJSONObject("session")
        assertEquals(signedIn.getString("userId"), restored.getString("userId"))
        // After a relaunch the session is rebuilt from the stored refresh token, so the user
        // matches but the access token is new.
        assertNotEquals(signedIn.getString("accessToken"), restored.getString("accessToken"))
    }

    @Test
    fun refreshRotatesTheTokenAndRevokeEndsTheSession() {
        session("startGuest")
        val old = storedRefreshToken()
        assertTrue(session("refreshSession").resolved)
        assertNotEquals(old, storedRefreshToken())
        try {
            // Calls the API directly with the token from before the rotation. The server removed
            // that token on refresh, so it must be refused with AUTHENTICATION.
            runBlocking { HttpNativeSessionApi("https://api.service.example").refresh(old) }
            fail("the old refresh token still works")
        } catch (refused: SessionException) {
            assertEquals(SessionError.AUTHENTICATION, refused.error)
        }
        assertTrue(session("revokeSession").resolved)
        // Revoke drops the whole refresh family on the server, and restore then finds no session.
        assertTrue(session("restoreSession").data!!.isNull("session"))
    }

    @Test
    fun cancelSignInAndNavigationEndAWaitingSignIn() {
        host.line("#telegram ignore")
        val waiting = host.send("SolderexNativeSession", "signInWithTelegram")
        // settle lets the Telegram sign-in reach its waiting state before the next calls.
        host.settle()
        // While that sign-in waits, starting a guest session is refused as BUSY.
        assertEquals(SessionError.BUSY.code, session("startGuest").code)
        assertTrue(session("cancelSignIn").resolved)
        assertEquals(SessionError.CANCELLED.code, host.await(waiting)!!.code)
        host.line("#telegram ignore")
        val next = host.send("SolderexNativeSession", "signInWithTelegram")
        host.settle()
        // Navigating the page also ends a waiting sign-in as cancelled.
        host.line("#navigate https://localhost/")
        assertEquals(SessionError.CANCELLED.code, host.await(next)!!.code)
    }

    @Test
    fun signInWithAppleIsUnconfigured() {
        assertEquals(SessionError.UNCONFIGURED.code, session("signInWithApple").code)
    }
}
