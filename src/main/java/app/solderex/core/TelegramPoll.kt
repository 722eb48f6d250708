/*
 * Models a poll answer: either still pending, or a ServerSession that has arrived.
 */
package app.solderex.core

/** The poll answers. */
sealed interface TelegramPoll {
    data object Pending : TelegramPoll
    data class Session(val value: ServerSession) : TelegramPoll
}
