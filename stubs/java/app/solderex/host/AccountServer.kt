// Stand-in for the account server at https://api.service.example, which can't be had here: an HTTPS
// server on 127.0.0.1:443 (runs map the name to it with -Djdk.net.hosts.file=stubs/hosts and trust its
// self-signed certificate, made at build time, with -Djavax.net.ssl.trustStore) answering the
// /v1/native/auth/ paths the app posts to. It keeps users, one-use Google challenges, rotating
// refresh tokens and Telegram attempts in memory; the Telegram bot's part is telegramAnswer().
package app.solderex.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object AccountServer {
    /** The review account the stand-in starts with. */
    const val REVIEW_LOGIN = "review@solderex.example"
    const val REVIEW_PASSWORD = "solderex-review"
    const val TELEGRAM_BOT = "solderex_login_bot"

    /** Shared with the Google stand-in (CredentialService), which signs the ID tokens this checks. */
    internal val GOOGLE_SECRET = ByteArray(32).also(SecureRandom()::nextBytes)

    private class Attempt(val challenge: String, val code: String, val expiresAt: Long) {
        var answer: String? = null
    }

    private class Refresh(val userId: String, val family: String)

    private val random = SecureRandom()
    private val guests = HashMap<String, String>()
    private val accounts = HashMap<String, String>()
    private val guestUsers = HashSet<String>()
    private val challenges = HashMap<UUID, String>()
    private val refreshTokens = HashMap<String, Refresh>()
    private val attempts = HashMap<UUID, Attempt>()
    private var server: HttpsServer? = null

    /** Starts the server once per JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        val store = File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.p12")
        FileInputStream(store).use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/v1/native/auth/") { exchange -> exchange.use(::handle) }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val request = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            synchronized(this) { answer(exchange.requestURI.path.removePrefix("/v1/native/auth/"), request) }
        } catch (_: Exception) {
            400 to JSONObject().put("error", "BAD_REQUEST")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(path: String, request: JSONObject): Pair<Int, JSONObject> = when (path) {
        "guest" -> {
            val deviceKey = request.getString("deviceKey")
            val user = guests[deviceKey]?.takeIf { it in guestUsers }
                ?: UUID.randomUUID().toString().also { guests[deviceKey] = it; guestUsers += it }
            session(user, guest = true)
        }
        "review-login" ->
            if (request.getString("login") == REVIEW_LOGIN && request.getString("password") == REVIEW_PASSWORD) {
                signIn("review:$REVIEW_LOGIN", request)
            } else UNAUTHORIZED
        "challenge" -> {
            val id = UUID.randomUUID()
            challenges[id] = token(24)
            200 to JSONObject().put("challengeId", id.toString()).put("nonce", challenges[id])
        }
        "exchange" -> {
            val nonce = challenges.remove(UUID.fromString(request.getString("challengeId")))
            val subject = googleSubject(request.getString("idToken"), nonce)
            if (request.getString("provider") == "google" && subject != null) signIn("google:$subject", request) else UNAUTHORIZED
        }
        "refresh" -> {
            val old = refreshTokens.remove(request.getString("refreshToken"))
            if (old == null) UNAUTHORIZED else session(old.userId, old.userId in guestUsers, family = old.family)
        }
        "revoke" -> {
            val old = refreshTokens.remove(request.getString("refreshToken"))
            if (old == null) UNAUTHORIZED else {
                refreshTokens.values.removeIf { it.family == old.family }
                200 to JSONObject()
            }
        }
        "telegram/start" -> {
            val id = UUID.randomUUID()
            val code = token(24)
            attempts[id] = Attempt(request.getString("codeChallenge"), code, System.currentTimeMillis() + 600_000)
            200 to JSONObject().put("attemptId", id.toString()).put("bot", TELEGRAM_BOT).put("code", code).put("expiresIn", 600)
        }
        "telegram/exchange" -> {
            val id = UUID.fromString(request.getString("attemptId"))
            val attempt = attempts[id]
            when {
                attempt == null -> UNAUTHORIZED
                System.currentTimeMillis() > attempt.expiresAt -> 410 to JSONObject().put("error", "EXPIRED")
                attempt.answer == null -> 202 to JSONObject()
                attempt.answer == "decline" -> 409 to JSONObject().put("error", "TELEGRAM_SIGN_IN_DECLINED")
                s256(request.getString("verifier")) != attempt.challenge -> UNAUTHORIZED
                else -> {
                    attempts.remove(id)
                    signIn("telegram:${attempt.answer}", request)
                }
            }
        }
        else -> 404 to JSONObject().put("error", "NOT_FOUND")
    }

    /** The Telegram bot's part: the user with [telegramUser] confirms, or "decline"s, the login [code]. */
    @Synchronized
    fun telegramAnswer(code: String, telegramUser: String): Boolean {
        val attempt = attempts.values.find { it.code == code && it.answer == null } ?: return false
        attempt.answer = telegramUser
        return true
    }

    /** A session for [account]; a valid guest key of a known guest is promoted into a new account or merged. */
    private fun signIn(account: String, request: JSONObject): Pair<Int, JSONObject> {
        val guestUser = request.optString("guestKey").takeIf { it.isNotEmpty() }?.let(guests::get)
        val existing = accounts[account]
        val outcome = when {
            guestUser == null -> null
            existing == guestUser -> "kept"
            existing == null -> "promoted"
            else -> "merged"
        }
        val user = existing ?: guestUser ?: UUID.randomUUID().toString()
        accounts[account] = user
        if (guestUser != null) guestUsers.remove(guestUser)
        return session(user, guest = false, outcome = outcome)
    }

    private fun session(user: String, guest: Boolean, outcome: String? = null, family: String = token(8)): Pair<Int, JSONObject> {
        val refresh = token(32)
        refreshTokens[refresh] = Refresh(user, family)
        val body = JSONObject().put("accessToken", token(32)).put("refreshToken", refresh).put("expiresIn", 3600)
            .put("user", JSONObject().put("id", user))
        if (guest) body.put("guest", true)
        if (outcome != null) body.put("guestOutcome", outcome)
        return 200 to body
    }

    /** The subject of a Google ID token signed by the Google stand-in and bound to [nonce]. */
    private fun googleSubject(idToken: String, nonce: String?): String? {
        val parts = idToken.split(".")
        if (nonce == null || parts.size != 2 || !MessageDigest.isEqual(sign(parts[0]), Base64.getUrlDecoder().decode(parts[1]))) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8))
        return claims.getString("sub").takeIf { claims.getString("nonce") == nonce }
    }

    internal fun sign(payload: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(GOOGLE_SECRET, "HmacSHA256")) }.doFinal(payload.toByteArray())

    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private val UNAUTHORIZED = 401 to JSONObject().put("error", "UNAUTHORIZED")
    private val PASSWORD = "changeit".toCharArray()
}
