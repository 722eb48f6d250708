/*
 * Implements the native session API by posting JSON maps to endpoints under the configured origin,
 * then turning HTTP statuses and response fields into SessionError failures through fail, which
 * ends the call. send does the blocking post on the IO dispatcher and maps transport failures to
 * NETWORK. request adds the generic status check and returns the body text, which most methods
 * decode into a ServerSession. telegramStart and telegramExchange call send directly because they
 * give particular statuses their own meaning. Optional guest keys are attached only when
 * GuestKey.valid accepts them and are otherwise left out without error.
 */
package app.solderex.core

import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * `NativeSessionApi` over HTTP: posts JSON bodies to the native auth
 * endpoints through a [Wire].
 */
class HttpNativeSessionApi(
    origin: String?,
    private val wire: Wire = HttpUrlConnectionWire(),
) : NativeSessionApi {

    /** `null` when unconfigured, so every method below fails closed rather than guess an origin. */
    private val origin: String? = NativeBoundary.apiOrigin(origin)

    private suspend fun send(endpoint: String, body: Map<String, String>): WireResponse {
        // An unconfigured origin fails here, before any encoding or network work.
        val resolved = origin ?: fail(SessionError.UNCONFIGURED)
        // The endpoint may contain a slash: "telegram/start" yields the path
        // /v1/native/auth/telegram/start under the origin.
        val url = "$resolved/v1/native/auth/$endpoint"
        val bytes = Json.encode(body).toByteArray(Charsets.UTF_8)
        try {
            // `runInterruptible`, not plain `withContext(IO)`: a blocking
            // wire call only unblocks on cancellation if its thread is
            // interrupted.
            return runInterruptible(Dispatchers.IO) { wire.post(url, bytes) }
        } catch (error: SessionException) {
            // Anything already classified must reach the caller untouched.
            throw error
        } catch (error: IOException) {
            // Transport failures lose their cause and all surface as NETWORK.
            fail(SessionError.NETWORK)
        } catch (error: CancellationException) {
            // Cancellation is a RuntimeException too, yet it must reach the caller as cancellation.
            throw error
        } catch (error: RuntimeException) {
            // Any other runtime failure from the wire is also reported as NETWORK.
            fail(SessionError.NETWORK)
        }
    }

    /** Sends a request and returns the body of a successful response. */
    private suspend fun request(endpoint: String, body: Map<String, String>): String {
        val response = send(endpoint, body)
        // Checked before the range test so that 401 and 403 become AUTHENTICATION rather than
        // NETWORK.
        if (response.status == 401 || response.status == 403) fail(SessionError.AUTHENTICATION)
        // Every other status outside 200 to 299, such as a redirect or a server error, is NETWORK,
        // and its body is never read.
        if (response.status !in 200..299) fail(SessionError.NETWORK)
        return response.body.toString(Charsets.UTF_8)
    }

    /**
     * A body that is not an object, a challengeId that is missing or not a parsable UUID, or a
     * nonce that is not a string all give INVALID_RESPONSE.
     */
    private fun challengeFrom(text: String): Challenge {
        val members = Json.parseObject(text) ?: fail(SessionError.INVALID_RESPONSE)
        val challengeId = Uuids.parse(members["challengeId"] as? String)
            ?: fail(SessionError.INVALID_RESPONSE)
        val nonce = members["nonce"] as? String ?: fail(SessionError.INVALID_RESPONSE)
        return Challenge(challengeId, nonce)
    }

    override suspend fun googleChallenge(): Challenge {
        val challenge = challengeFrom(request("challenge", mapOf("provider" to "google")))
        // challengeFrom accepts any string as the nonce, so a blank one is rejected here.
        if (challenge.nonce.isBlank()) fail(SessionError.INVALID_RESPONSE)
        return challenge
    }

    override suspend fun exchangeGoogle(
        proof: GoogleProof, challenge: Challenge, guestKey: String?,
    ): ServerSession {
        // Checked locally, so a blank token or nonce fails as AUTHENTICATION without any request.
        if (proof.idToken.isBlank() || challenge.nonce.isBlank()) fail(SessionError.AUTHENTICATION)
        // The map is mutable so a guest key can be appended, and it keeps insertion order.
        // challengeId is sent uppercase, while telegramExchange sends its attemptId lowercase.
        val body = linkedMapOf(
            "provider" to "google",
            "idToken" to proof.idToken,
            "challengeId" to challenge.challengeId.toString().uppercase(Locale.ROOT),
        )
        // An invalid guest key is dropped, and the exchange proceeds without it.
        if (guestKey != null && GuestKey.valid(guestKey)) body["guestKey"] = guestKey
        return ServerSession.decode(request("exchange", body))
    }

    override suspend fun reviewLogin(
        login: String, password: String, guestKey: String?,
    ): ServerSession {
        val body = linkedMapOf("login" to login, "password" to password)
        if (guestKey != null && GuestKey.valid(guestKey)) body["guestKey"] = guestKey
        return ServerSession.decode(request("review-login", body))
    }

    override suspend fun guest(deviceKey: String): ServerSession {
        // An invalid device key is reported as INVALID_RESPONSE even though no request was sent.
        if (!GuestKey.valid(deviceKey)) fail(SessionError.INVALID_RESPONSE)
        return ServerSession.decode(
            request("guest", mapOf("deviceKey" to deviceKey, "platform" to "android")),
        )
    }

    override suspend fun refresh(token: String): ServerSession =
        ServerSession.decode(request("refresh", mapOf("refreshToken" to token)))

    override suspend fun revoke(token: String) {
        // Only the status check matters here; the body is discarded.
        request("revoke", mapOf("refreshToken" to token))
    }

    override suspend fun telegramStart(codeChallenge: String): TelegramStart {
        if (!GuestKey.valid(codeChallenge)) fail(SessionError.INVALID_RESPONSE)
        // Uses send directly so that 404 can map to UNCONFIGURED instead of NETWORK.
        val response = send("telegram/start", mapOf("codeChallenge" to codeChallenge))
        when (response.status) {
            200 -> Unit
            // Not enabled on this deployment.
            404 -> fail(SessionError.UNCONFIGURED)
            401, 403 -> fail(SessionError.AUTHENTICATION)
            else -> fail(SessionError.NETWORK)
        }
        val members = Json.parseObject(response.body.toString(Charsets.UTF_8))
            ?: fail(SessionError.INVALID_RESPONSE)
        val attemptId = Uuids.parse(members["attemptId"] as? String)
            ?: fail(SessionError.INVALID_RESPONSE)
        val bot = members["bot"] as? String ?: fail(SessionError.INVALID_RESPONSE)
        val code = members["code"] as? String ?: fail(SessionError.INVALID_RESPONSE)
        // Only a value that Json.parseObject yields as a Long is accepted. For example, 300
        // passes, while 0 or 3000000000 fail the range check below.
        val expiresIn = members["expiresIn"] as? Long
        if (expiresIn == null || expiresIn !in 1..Int.MAX_VALUE) {
            fail(SessionError.INVALID_RESPONSE)
        }
        // The range check above guarantees toInt loses nothing.
        return TelegramStart(attemptId, bot, code, expiresIn.toInt())
    }

    override suspend fun telegramExchange(
        attemptId: UUID, verifier: String, guestKey: String?,
    ): TelegramPoll {
        // The verifier must pass the same GuestKey rule that telegramStart applies to the code
        // challenge.
        if (!GuestKey.valid(verifier)) fail(SessionError.INVALID_RESPONSE)
        val body = linkedMapOf(
            "attemptId" to attemptId.toString().lowercase(Locale.ROOT),
            "verifier" to verifier,
        )
        if (guestKey != null && GuestKey.valid(guestKey)) body["guestKey"] = guestKey
        // Uses send directly because 202, 429, 409 and 410 each need their own handling.
        val response = send("telegram/exchange", body)
        when (response.status) {
            // A body that ServerSession.decode rejects fails from inside decode.
            200 -> return TelegramPoll.Session(
                ServerSession.decode(response.body.toString(Charsets.UTF_8)),
            )
            // Accepted and rate-limited both mean no session yet: keep polling.
            202, 429 -> return TelegramPoll.Pending
            401, 403 -> fail(SessionError.AUTHENTICATION)
            410 -> fail(SessionError.EXPIRED)
            409 -> {
                val members =
                    Json.parseObject(response.body.toString(Charsets.UTF_8))
                // An empty or unparsable body gives a null code, which falls into the else branch
                // below.
                val code = members?.get("error")
                when (code) {
                    "TELEGRAM_SIGN_IN_DECLINED" -> fail(SessionError.CANCELLED)
                    "TELEGRAM_ACCOUNT_CLOSED" -> fail(SessionError.ACCOUNT_CLOSED)
                    // Any other conflict is treated as an authentication failure.
                    else -> fail(SessionError.AUTHENTICATION)
                }
            }
            else -> fail(SessionError.NETWORK)
        }
    }
}
