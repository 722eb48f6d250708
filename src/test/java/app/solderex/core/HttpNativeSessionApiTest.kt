/*
 * Drives HttpNativeSessionApi through a fake wire lambda. The lambda records each URL with its
 * parsed JSON body in posted and answers with a chosen status and body. The tests cover how
 * statuses and bodies map to SessionError values or TelegramPoll answers, and that cancellation
 * stays cancellation. They also check which fields reach the request body.
 */
package app.solderex.core

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpNativeSessionApiTest {
    private val attempt = UUID.fromString("9a3c1c53-7d0e-4a8e-a5a5-2f1f0d6e9b11")
    /**
     * 43 characters, the length a valid guest key has.
     */
    private val key = "k".repeat(43)
    private var posted = mutableListOf<Pair<String, Map<String, Any?>>>()

    /**
     * posted accumulates across calls within a test, so later assertions index it in request
     * order.
     */
    private fun api(status: Int, body: String = "{}", origin: String? = "https://api.service.example") =
        HttpNativeSessionApi(origin) { url, bytes ->
            posted += url to Json.parseObject(String(bytes))!!
            WireResponse(status, body.toByteArray())
        }

    @Test
    fun statusesMapToSessionErrors() {
        failsWith(SessionError.AUTHENTICATION) { api(401).refresh("r") }
        failsWith(SessionError.AUTHENTICATION) { api(403).revoke("r") }
        failsWith(SessionError.NETWORK) { api(500).refresh("r") }
        failsWith(SessionError.INVALID_RESPONSE) { api(200, "[]").refresh("r") }
        // An http origin is refused as UNCONFIGURED. The final assertion confirms that no http URL
        // was ever posted.
        failsWith(SessionError.UNCONFIGURED) { api(200, origin = "http://api.service.example").refresh("r") }
        failsWith(SessionError.NETWORK) { HttpNativeSessionApi("https://api.service.example") { _, _ -> throw IOException() }.refresh("r") }
        // For telegramStart a 404 reads as UNCONFIGURED, whereas a 500 from refresh reads as
        // NETWORK.
        failsWith(SessionError.UNCONFIGURED) { api(404).telegramStart(key) }
        failsWith(SessionError.INVALID_RESPONSE) {
            // An expiresIn of 3000000000 is too large, so an otherwise complete reply is invalid.
            api(200, """{"attemptId":"$attempt","bot":"b","code":"c","expiresIn":3000000000}""").telegramStart(key)
        }
        assertEquals(emptyList<Any>(), posted.filter { it.first.startsWith("http://") })
    }

    @Test
    fun aCancelledPostEndsAsCancellationNotANetworkFailure() = runBlocking {
        val posting = CountDownLatch(1)
        // The wire blocks for a minute after opening the latch, so the cancel lands while the post
        // is in flight.
        val api = HttpNativeSessionApi("https://api.service.example") { _, _ ->
            posting.countDown()
            Thread.sleep(60_000)
            WireResponse(200, ByteArray(0))
        }
        var failure: Throwable? = null
        // runCatching captures whatever refresh throws. The assertion expects a cancellation, not
        // a SessionException.
        val refresh = launch(Dispatchers.Default) { failure = runCatching { api.refresh("r") }.exceptionOrNull() }
        posting.await()
        refresh.cancelAndJoin()
        assertTrue("$failure", failure is CancellationException)
    }

    @Test
    fun telegramExchangeStatusesMapToPollAnswers() = runBlocking {
        // 202 and 429 both mean keep polling, and 410 is EXPIRED. For 409 the error code picks
        // CANCELLED or ACCOUNT_CLOSED, and an unreadable 409 body falls to AUTHENTICATION.
        assertEquals(TelegramPoll.Pending, api(202).telegramExchange(attempt, key, null))
        assertEquals(TelegramPoll.Pending, api(429).telegramExchange(attempt, key, null))
        failsWith(SessionError.EXPIRED) { api(410).telegramExchange(attempt, key, null) }
        failsWith(SessionError.CANCELLED) { api(409, """{"error":"TELEGRAM_SIGN_IN_DECLINED"}""").telegramExchange(attempt, key, null) }
        failsWith(SessionError.ACCOUNT_CLOSED) { api(409, """{"error":"TELEGRAM_ACCOUNT_CLOSED"}""").telegramExchange(attempt, key, null) }
        failsWith(SessionError.AUTHENTICATION) { api(409, "no").telegramExchange(attempt, key, null) }
    }

    @Test
    fun requestsCarryOnlyAValidGuestKey() = runBlocking {
        val body = """{"accessToken":"a","refreshToken":"r","expiresIn":60,"user":{"id":"$attempt"}}"""
        // An invalid guest key is left out of the body, so posted[0] carries only login and
        // password.
        api(200, body).reviewLogin("login", "pw", "not a key")
        api(200, body).exchangeGoogle(GoogleProof("id"), Challenge(attempt, "n"), key)
        assertEquals("https://api.service.example/v1/native/auth/review-login" to mapOf("login" to "login", "password" to "pw"), posted[0])
        // The challenge id is sent as an uppercase UUID string, and a valid key goes out as
        // guestKey.
        assertEquals(mapOf("provider" to "google", "idToken" to "id", "challengeId" to attempt.toString().uppercase(), "guestKey" to key), posted[1].second)
    }
}
