package app.solderex.core

import java.util.UUID

/**
 * One server-issued Telegram browser-login attempt.
 */
data class TelegramStart(
    val attemptId: UUID,
    val bot: String,
    val code: String,
    val expiresIn: Int,
)
