/*
 * Coordinates sign-in through Google, Telegram, guest keys and review logins, plus session
 * restore, refresh and revocation, over NativeSessionApi. It keeps a refresh credential in
 * CredentialStorage and a retired/active flag in SessionRetirementStorage. Every sign-in begins
 * with beginSignIn, which retires the local account and bumps a generation counter. Each attempt
 * then checks requireCurrent after every suspension, so a superseded or cancelled attempt fails
 * instead of reporting success. commit is the single point where a server session becomes the
 * stored ACTIVE credential and the cached access projection. Refresh marks the credential ROTATING
 * and shares one lazy Deferred among callers, while revocation marks it REVOKING until the server
 * answers.
 */
package app.solderex.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive

class SessionCoordinator(
    private val api: NativeSessionApi,
    private val storage: CredentialStorage,
    private val retirement: SessionRetirementStorage,
    dispatcher: CoroutineContext,
    private val guestKeys: GuestKeyStorage? = null,
    private val google: GoogleAuthorizing? = null,
    private val telegram: TelegramAuthorizing? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // SupervisorJob keeps one failed refresh task from cancelling the scope for later refreshes.
    private val refreshScope = CoroutineScope(dispatcher + SupervisorJob())
    private var loaded = false
    private var credential: RefreshCredential? = null
    private var access: SessionProjection? = null
    private var accessExpiresAt = 0L
    private var refreshTask: Deferred<SessionProjection>? = null
    // Bumped only by invalidateMemory; operations capture it at the start and compare it later to
    // detect that they were superseded.
    private var generation = 0
    private var signingIn = false
    private var signInProvider: Provider? = null
    // Set when cancelSignIn could not retire the account, so that attempt's next requireCurrent
    // reports KEYCHAIN rather than CANCELLED.
    private var failedCancellationGeneration: Int? = null
    // Set by retireLocalAccount and cleared by commit or a completed revokeSession; while set,
    // restore and refresh fail with AUTHENTICATION.
    private var locallyRetired = false
    val isSigningIn: Boolean
        get() = signingIn
    private enum class Provider { GOOGLE, TELEGRAM }

    // Failures while reading or clearing the guest key are ignored.
    private fun currentGuestKey(): String? {
        val key = try {
            guestKeys?.read()
        } catch (e: Exception) {
            null
        }
        // Only keys that pass GuestKey::valid are returned; anything else counts as no key.
        return key?.takeIf(GuestKey::valid)
    }

    private fun forgetGuestKey() {
        try {
            guestKeys?.clear()
        } catch (e: Exception) {
        }
    }

    // Fails when the attempt is stale or cancelled, or when cancelling it
    // could not retire the local account.
    private suspend fun requireCurrent(expected: Int) {
        // Checked before the generation test because a failed cancellation has already bumped the
        // generation and would otherwise look like a plain cancel.
        if (failedCancellationGeneration == expected) {
            fail(SessionError.KEYCHAIN)
        }
        // Also fails when the calling coroutine's job is no longer active, even if the generation
        // still matches.
        if (generation != expected || !coroutineContext.isActive) {
            fail(SessionError.CANCELLED)
        }
    }

    // Reads storage at most once; after that the in-memory credential is authoritative, which is
    // why writers also set loaded.
    private fun load() {
        if (!loaded) {
            credential = storage.read()
            loaded = true
        }
    }

    // Bumping the generation makes every in-flight attempt and refresh fail requireCurrent, and
    // dropping refreshTask stops new callers from joining the old one.
    private fun invalidateMemory() {
        generation += 1
        refreshTask?.cancel()
        refreshTask = null
        access = null
        accessExpiresAt = 0L
    }

    private fun retireLocalAccount() {
        invalidateMemory()
        locallyRetired = true
        // Memory is already invalidated if this throws, which cancelSignIn relies on.
        retirement.retire()
    }

    private fun beginSignIn(): Int {
        if (signingIn) fail(SessionError.BUSY)
        // Invalidate the current generation before clearing stored credentials.
        retireLocalAccount()
        storage.clear()
        credential = null
        // Marks storage as read so load() does not reread the just-cleared store.
        loaded = true
        signingIn = true
        return generation
    }

    // An attempt that was superseded leaves the flags alone, because they now belong to the newer
    // attempt or were already cleared by cancelSignIn.
    private fun endSignIn(expected: Int) {
        if (generation == expected) {
            signingIn = false
            signInProvider = null
        }
    }

    fun cancelSignIn() {
        if (!signingIn) return
        val provider = signInProvider
        // Captured before retireLocalAccount bumps it, so it equals the cancelled attempt's
        // number.
        val currentGeneration = generation
        try {
            retireLocalAccount()
        } catch (exception: Exception) {
            failedCancellationGeneration = currentGeneration
        }
        signingIn = false
        signInProvider = null
        // The provider is cancelled only after local state is cleared, so its resulting error
        // reaches a stale attempt.
        when (provider) {
            Provider.GOOGLE -> google?.cancel()
            Provider.TELEGRAM -> telegram?.cancel()
            null -> Unit
        }
    }

    suspend fun signInWithGoogle(): SessionProjection {
        // Fails before beginSignIn, so an unconfigured provider leaves the current session
        // untouched.
        val authorizer = google ?: fail(SessionError.UNCONFIGURED)
        val attempt = beginSignIn()
        signInProvider = Provider.GOOGLE
        return try {
            val challenge = api.googleChallenge()
            requireCurrent(attempt)
            if (challenge.nonce.isBlank()) fail(SessionError.INVALID_RESPONSE)
            val proof = authorizer.authorize(challenge.nonce)
            requireCurrent(attempt)
            if (proof.idToken.isBlank()) fail(SessionError.AUTHENTICATION)
            val guestKey = currentGuestKey()
            val session = api.exchangeGoogle(proof, challenge, guestKey)
            requireCurrent(attempt)
            val projection = commit(session)
            requireCurrent(attempt)
            // The guest key is discarded only after the session is committed and the attempt is
            // still current.
            if (guestKey != null) forgetGuestKey()
            endSignIn(attempt)
            projection
        } catch (exception: Throwable) {
            try {
                // Runs first so a stale attempt reports CANCELLED or KEYCHAIN instead of its own
                // error. Otherwise cancellations map to CANCELLED and unknown errors to
                // AUTHENTICATION.
                requireCurrent(attempt)
                when (exception) {
                    is SessionException -> throw exception
                    is CancellationException -> fail(SessionError.CANCELLED)
                    else -> fail(SessionError.AUTHENTICATION)
                }
            } finally {
                endSignIn(attempt)
            }
        }
    }

    suspend fun signInWithTelegram(): SessionProjection {
        val launcher = telegram ?: fail(SessionError.UNCONFIGURED)
        val attempt = beginSignIn()
        signInProvider = Provider.TELEGRAM
        try {
            val verifier = TelegramLink.verifier()
            // Only the challenge derived from the verifier is sent here; the verifier itself goes
            // with each exchange poll.
            val start = api.telegramStart(TelegramLink.challenge(verifier))
            requireCurrent(attempt)
            val url = TelegramLink.botUrl(start.bot, start.code)
            if (start.expiresIn <= 0 || url == null) fail(SessionError.INVALID_RESPONSE)
            // The wait is capped at LONGEST_WAIT_SECONDS. For example, expiresIn 30 below the cap
            // gives a deadline of now plus 30,000 ms.
            val deadline = clock() + minOf(start.expiresIn, TelegramLink.LONGEST_WAIT_SECONDS) * 1000L
            if (!launcher.open(url)) fail(SessionError.UNCONFIGURED)
            requireCurrent(attempt)
            while (true) {
                // Pausing comes before each poll, so the first exchange happens one interval after
                // the link opens.
                launcher.pause(TelegramLink.POLL_INTERVAL_SECONDS)
                requireCurrent(attempt)
                if (clock() >= deadline) fail(SessionError.EXPIRED)
                val guestKey = currentGuestKey()
                val poll = try {
                    api.telegramExchange(start.attemptId, verifier, guestKey)
                } catch (exception: SessionException) {
                    // Network failures are retried until the deadline; every other error ends the
                    // attempt.
                    if (exception.error != SessionError.NETWORK) throw exception
                    requireCurrent(attempt)
                    continue
                }
                requireCurrent(attempt)
                // Any other poll result means the user has not finished yet, so the loop polls
                // again.
                if (poll is TelegramPoll.Session) {
                    val projection = commit(poll.value)
                    if (guestKey != null) forgetGuestKey()
                    endSignIn(attempt)
                    return projection
                }
            }
        } finally {
            // Unlike Google, errors here propagate unmapped.
            endSignIn(attempt)
        }
    }

    suspend fun startGuest(): SessionProjection {
        val keys = guestKeys ?: fail(SessionError.UNCONFIGURED)
        val attempt = beginSignIn()
        return try {
            // A stored valid key is reused; otherwise a new one is created.
            val key = keys.read()?.takeIf(GuestKey::valid) ?: keys.create()
            val session = api.guest(key)
            requireCurrent(attempt)
            // The server must explicitly mark the session as a guest, and a null flag is rejected
            // too.
            if (session.guest != true) fail(SessionError.INVALID_RESPONSE)
            commit(session)
        } finally {
            // Clears only signingIn; the provider was never set for guests.
            if (generation == attempt) signingIn = false
        }
    }

    suspend fun reviewLogin(login: String, password: String): SessionProjection {
        // The trimmed login is both length-checked and sent.
        val normalized = login.trim()
        // Reject empty or overlong credentials before any request is made.
        if (normalized.isEmpty() || normalized.length > 128 ||
            password.isEmpty() || password.length > 256
        ) fail(SessionError.AUTHENTICATION)
        val attempt = beginSignIn()
        return try {
            val guestKey = currentGuestKey()
            val session = api.reviewLogin(normalized, password, guestKey)
            requireCurrent(attempt)
            val projection = commit(session)
            if (guestKey != null) forgetGuestKey()
            projection
        } finally {
            if (generation == attempt) signingIn = false
        }
    }

    private suspend fun commit(value: ServerSession): SessionProjection {
        // Captured on entry; the final requireCurrent then also fails if the coroutine was
        // cancelled, even though state was already written.
        val currentGeneration = generation
        val projection = value.projection()
        val active = RefreshCredential(
            projection.userId,
            value.refreshToken,
            RefreshCredential.Status.ACTIVE,
            projection.guest,
        )
        storage.save(active)
        // Clears the retired flag that beginSignIn or a refresh set, so restoreSession works
        // again.
        retirement.activate()
        locallyRetired = false
        credential = active
        loaded = true
        access = projection
        // expiresIn is in seconds; 3600 gives an expiry 3,600,000 ms from now.
        accessExpiresAt = clock() + projection.expiresIn * 1000L
        requireCurrent(currentGeneration)
        return projection
    }

    suspend fun restoreSession(): SessionProjection? {
        if (signingIn) fail(SessionError.BUSY)
        if (locallyRetired) fail(SessionError.AUTHENTICATION)
        // A retired account restores to null rather than an error.
        if (retirement.isRetired()) return null
        load()
        val stored = credential ?: return null
        if (stored.status == RefreshCredential.Status.REVOKING)
            fail(SessionError.AUTHENTICATION)
        val cached = access
        val currentTime = clock()
        // A cached token is reused with its remaining lifetime in whole seconds, floored at 1:
        // 1,500 ms left gives 1, and 400 ms left gives 0, raised to 1.
        if (cached != null && accessExpiresAt > currentTime) {
            return SessionProjection(
                cached.userId,
                cached.accessToken,
                maxOf(1L, (accessExpiresAt - currentTime) / 1000L).toInt(),
                cached.guest,
            )
        }
        return refreshSession()
    }

    suspend fun refreshSession(): SessionProjection {
        if (signingIn) fail(SessionError.BUSY)
        if (locallyRetired || retirement.isRetired())
            fail(SessionError.AUTHENTICATION)
        val currentGeneration = generation
        // Joiners await the shared task but check their own generation, so one invalidated in
        // between still fails.
        refreshTask?.let {
            val value = it.await()
            requireCurrent(currentGeneration)
            return value
        }
        load()
        var sourceCredential = credential
            ?.takeIf { it.status != RefreshCredential.Status.REVOKING }
            ?: fail(SessionError.AUTHENTICATION)

        if (sourceCredential.status == RefreshCredential.Status.ROTATING) {
            // An earlier rotation did not finish; re-read the stored credential.
            val reconciled = storage.read()
            if (reconciled == null || reconciled.status == RefreshCredential.Status.REVOKING) {
                credential = null
                fail(SessionError.AUTHENTICATION)
            }
            sourceCredential = reconciled
        }

        // Persisting ROTATING before the network call lets a later refresh detect an unfinished
        // rotation via the branch above.
        val inFlight = sourceCredential.copy(status = RefreshCredential.Status.ROTATING)
        storage.save(inFlight)
        credential = inFlight
        access = null
        accessExpiresAt = 0L

        // LAZY means the body starts only at the await below, after refreshTask is assigned, so
        // the finally block cannot clear it before it is set.
        val task = refreshScope.async(start = CoroutineStart.LAZY) {
            try {
                val fresh = api.refresh(inFlight.token)
                requireCurrent(currentGeneration)
                if (fresh.userId != inFlight.userId)
                    fail(SessionError.INVALID_RESPONSE)
                commit(fresh)
            } catch (exception: Throwable) {
                requireCurrent(currentGeneration)
                // AUTHENTICATION drops the credential and UNCONFIGURED restores it as ACTIVE.
                // Other errors leave it ROTATING, so the next refresh rereads storage.
                when ((exception as? SessionException)?.error) {
                    SessionError.AUTHENTICATION -> {
                        credential = null
                        storage.clear()
                        fail(SessionError.AUTHENTICATION)
                    }
                    SessionError.UNCONFIGURED -> {
                        val restored = inFlight.copy(status = RefreshCredential.Status.ACTIVE)
                        storage.save(restored)
                        credential = restored
                        fail(SessionError.UNCONFIGURED)
                    }
                    SessionError.KEYCHAIN -> throw exception
                    else -> fail(SessionError.REFRESH_UNCERTAIN)
                }
            } finally {
                // Cleared when the task ends, not when a caller stops awaiting it, so callers
                // arriving after a cancelled first caller still join it. Only the current
                // generation clears it; invalidateMemory has already cleared it for an older one,
                // and a newer task must stay in place.
                if (generation == currentGeneration) refreshTask = null
            }
        }
        refreshTask = task
        val result = task.await()
        requireCurrent(currentGeneration)
        return result
    }

    suspend fun revokeSession() {
        // An in-progress sign-in is cancelled before revocation so it cannot commit afterwards.
        cancelSignIn()
        retireLocalAccount()
        val currentGeneration = generation
        // Reread from storage rather than memory so the token being revoked is the persisted one.
        val stored = storage.read()
        credential = stored
        loaded = true
        // With nothing stored, revocation is only local; the retirement flag set above stays
        // retired.
        if (stored == null) {
            storage.clear()
            locallyRetired = false
            return
        }
        // REVOKING is saved before the network call, so restore and refresh reject the credential
        // if revocation fails midway.
        val revoking = stored.copy(status = RefreshCredential.Status.REVOKING)
        credential = revoking
        storage.save(revoking)
        try {
            api.revoke(revoking.token)
        } catch (exception: Throwable) {
            // An authentication rejection still clears local state below;
            // any other failure stops before the stored credential is cleared.
            if (exception !is SessionException || exception.error != SessionError.AUTHENTICATION) {
                requireCurrent(currentGeneration)
                throw exception
            }
        }
        // A revocation superseded by a newer sign-in stops here without clearing that sign-in's
        // credential.
        requireCurrent(currentGeneration)
        storage.clear()
        credential = null
        locallyRetired = false
    }
}
