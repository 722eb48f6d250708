/*
 * Tests SessionCoordinator against in-memory fakes. Storage holds one credential and Retirement
 * one flag. Api throws NotImplementedError for every call a test leaves unoverridden, and
 * Telegram's pause advances a shared fake clock instead of sleeping. Each test overrides only the
 * Api calls it needs. It then checks the credential left in storage, the tokens sent, the error
 * raised, or the fake time that passed.
 */
package app.solderex.core

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SessionCoordinatorTest {
    private val user = UUID.randomUUID()
    /**
     * The access token is derived from the refresh token, so an accessToken assertion shows which
     * refresh answered.
     */
    private fun session(refresh: String) = ServerSession("access-$refresh", refresh, 3600, user)

    private class Storage(var value: RefreshCredential? = null) : CredentialStorage {
        override fun read() = value
        override fun save(value: RefreshCredential) { this.value = value }
        override fun clear() { value = null }
    }

    private class Retirement : SessionRetirementStorage {
        var retired = false
        override fun retire() { retired = true }
        override fun isRetired() = retired
        override fun activate() { retired = false }
    }

    private open class Api : NativeSessionApi {
        override suspend fun guest(deviceKey: String): ServerSession = throw NotImplementedError()
        override suspend fun reviewLogin(login: String, password: String, guestKey: String?): ServerSession = throw NotImplementedError()
        override suspend fun googleChallenge(): Challenge = throw NotImplementedError()
        override suspend fun exchangeGoogle(proof: GoogleProof, challenge: Challenge, guestKey: String?): ServerSession = throw NotImplementedError()
        /**
         * By default the start reply offers 600 seconds until expiry.
         */
        override suspend fun telegramStart(codeChallenge: String) = TelegramStart(UUID.randomUUID(), "solderex_bot", "a".repeat(32), 600)
        override suspend fun telegramExchange(attemptId: UUID, verifier: String, guestKey: String?): TelegramPoll = throw NotImplementedError()
        override suspend fun refresh(token: String): ServerSession = throw NotImplementedError()
        override suspend fun revoke(token: String) = Unit
    }

    /**
     * Fake time in milliseconds, read through clock and advanced only by Telegram.pause.
     */
    private var now = 0L

    private inner class Telegram : TelegramAuthorizing {
        override suspend fun open(url: String) = true
        override fun cancel() = Unit
        /**
         * Seconds become milliseconds; for example a pause of 3.0 adds 3000.
         */
        override suspend fun pause(seconds: Double) { now += (seconds * 1000).toLong() }
    }

    private fun coordinator(api: NativeSessionApi, storage: CredentialStorage) =
        SessionCoordinator(api, storage, Retirement(), Dispatchers.Unconfined, telegram = Telegram(), clock = { now })

    @Test
    fun rotationLeftRotatingIsRetriedFromStorageAndA401ClearsIt() = runBlocking {
        val tokens = mutableListOf<String>()
        // answer is swapped between steps to script each refresh reply, starting as a network
        // failure.
        var answer: (String) -> ServerSession = { throw SessionException(SessionError.NETWORK) }
        val api = object : Api() { override suspend fun refresh(token: String) = answer(token.also(tokens::add)) }
        val storage = Storage(RefreshCredential(user, "r1", RefreshCredential.Status.ACTIVE))
        val coordinator = coordinator(api, storage)
        // A network failure during rotation must report REFRESH_UNCERTAIN and leave the stored
        // credential ROTATING.
        failsWith(SessionError.REFRESH_UNCERTAIN) { coordinator.refreshSession() }
        assertEquals(RefreshCredential.Status.ROTATING, storage.value!!.status)
        answer = { session("r2") }
        assertEquals("access-r2", coordinator.refreshSession().accessToken)
        assertEquals(RefreshCredential(user, "r2", RefreshCredential.Status.ACTIVE), storage.value)
        // The retry sent r1 again, read back from the ROTATING credential, and the success stored
        // r2 as ACTIVE.
        assertEquals(listOf("r1", "r1"), tokens)
        answer = { throw SessionException(SessionError.AUTHENTICATION) }
        // An AUTHENTICATION failure on refresh clears the stored credential entirely.
        failsWith(SessionError.AUTHENTICATION) { coordinator.refreshSession() }
        assertEquals(null, storage.value)
    }

    @Test
    fun aRefreshWhoseFirstCallerIsCancelledIsJoinedNotRotatedAgain() = runBlocking {
        val tokens = mutableListOf<String>()
        val answer = CompletableDeferred<ServerSession>()
        // The refresh suspends on answer, so one request stays open while callers come and go;
        // tokens records every token sent.
        val api = object : Api() { override suspend fun refresh(token: String) = answer.also { tokens += token }.await() }
        val coordinator = coordinator(api, Storage(RefreshCredential(user, "r1", RefreshCredential.Status.ACTIVE)))
        // UNDISPATCHED runs the first caller into the pending refresh before it is cancelled.
        launch(start = CoroutineStart.UNDISPATCHED) { coordinator.refreshSession() }.cancelAndJoin()
        val second = async(start = CoroutineStart.UNDISPATCHED) { coordinator.refreshSession() }
        answer.complete(session("r2"))
        assertEquals("access-r2", second.await().accessToken)
        // The second caller got its session from that same request, so only one refresh token was
        // ever sent.
        assertEquals(listOf("r1"), tokens)
    }

    @Test
    fun aRevokingCredentialIsNeverRestored() {
        // If refresh reached the Api, its NotImplementedError would escape failsWith. The
        // AUTHENTICATION failures therefore also show that nothing is sent for a REVOKING
        // credential.
        val coordinator = coordinator(Api(), Storage(RefreshCredential(user, "r1", RefreshCredential.Status.REVOKING)))
        failsWith(SessionError.AUTHENTICATION) { coordinator.restoreSession() }
        failsWith(SessionError.AUTHENTICATION) { coordinator.refreshSession() }
    }

    @Test
    fun aSignInOvertakenByCancellationAnswersCancelledAndExchangesNothing() = runBlocking {
        val proof = CompletableDeferred<GoogleProof>()
        var exchanged = false
        val api = object : Api() {
            override suspend fun googleChallenge() = Challenge(user, "nonce")
            override suspend fun exchangeGoogle(proof: GoogleProof, challenge: Challenge, guestKey: String?) =
                session("r1").also { exchanged = true }
        }
        val google = object : GoogleAuthorizing {
            // authorize waits on proof, holding the sign-in open until the test completes it.
            override suspend fun authorize(nonce: String) = proof.await()
            override fun cancel() = Unit
        }
        val coordinator = SessionCoordinator(api, Storage(), Retirement(), Dispatchers.Unconfined, google = google)
        // UNDISPATCHED runs the sign-in up to its wait on proof before cancelSignIn is called.
        val signingIn = async(start = CoroutineStart.UNDISPATCHED) { runCatching { coordinator.signInWithGoogle() } }
        coordinator.cancelSignIn()
        // The proof arrives only after cancellation. The sign-in must still end CANCELLED, and
        // exchangeGoogle must never run.
        proof.complete(GoogleProof("id-token"))
        assertEquals(SessionError.CANCELLED, (signingIn.await().exceptionOrNull() as SessionException).error)
        assertFalse(exchanged)
    }

    @Test
    fun telegramPollRetriesNetworkFailuresUntilTheSession() = runBlocking {
        // Polls are answered in order: a network failure, pending, then a session. A fourth poll
        // would throw from removeFirst on the empty deque.
        val answers = ArrayDeque(listOf<() -> TelegramPoll>(
            { throw SessionException(SessionError.NETWORK) }, { TelegramPoll.Pending }, { TelegramPoll.Session(session("r1")) },
        ))
        val api = object : Api() {
            override suspend fun telegramExchange(attemptId: UUID, verifier: String, guestKey: String?) = answers.removeFirst()()
        }
        assertEquals("access-r1", coordinator(api, Storage()).signInWithTelegram().accessToken)
        // 6,000 ms of fake time passed over the three polls, and the network failure was retried
        // instead of ending the sign-in.
        assertEquals(6_000L, now)
    }

    @Test
    fun telegramPollEndsExpiredAtTheDeadline() {
        val api = object : Api() {
            // The start reply offers 900 seconds, and every poll stays pending.
            override suspend fun telegramStart(codeChallenge: String) = super.telegramStart(codeChallenge).copy(expiresIn = 900)
            override suspend fun telegramExchange(attemptId: UUID, verifier: String, guestKey: String?) = TelegramPoll.Pending
        }
        failsWith(SessionError.EXPIRED) { coordinator(api, Storage()).signInWithTelegram() }
        // Polling stopped at 600,000 ms of fake time even though 900 seconds were offered.
        assertEquals(600_000L, now)
    }
}
