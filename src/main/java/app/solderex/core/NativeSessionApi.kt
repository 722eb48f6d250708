/*
 * Declares suspend session calls: guest and review login, two-step Google and Telegram flows whose
 * second call takes what the first returned, and refresh and revoke.
 */
package app.solderex.core

import java.util.UUID

/**
 * The mobile session endpoints the coordinator drives.
 */
interface NativeSessionApi {
    suspend fun guest(deviceKey: String): ServerSession
    suspend fun reviewLogin(login: String, password: String, guestKey: String?): ServerSession
    suspend fun googleChallenge(): Challenge
    /**
     * Takes a Challenge, the type googleChallenge returns.
     */
    suspend fun exchangeGoogle(proof: GoogleProof, challenge: Challenge, guestKey: String?): ServerSession
    suspend fun telegramStart(codeChallenge: String): TelegramStart
    suspend fun telegramExchange(attemptId: UUID, verifier: String, guestKey: String?): TelegramPoll
    suspend fun refresh(token: String): ServerSession
    suspend fun revoke(token: String)
}
