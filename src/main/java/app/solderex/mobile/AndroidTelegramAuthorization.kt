package app.solderex.mobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.solderex.core.SessionError
import app.solderex.core.SessionException
import app.solderex.core.TelegramAuthorizing
import app.solderex.core.TelegramLink
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Передняя часть авторизации на Android: открывает ссылку Telegram
 * и ждёт возврата в приложение.
 */
class AndroidTelegramAuthorization(
    private val activity: () -> Activity?,
) : TelegramAuthorizing {
    /**
     * Only one pause is awaited at a time, and wake and cancel act on this one.
     */
    private var waiter: CompletableDeferred<Unit>? = null

    /**
     * Только официальный веб-контур Telegram. Любой иной HTTPS-адрес недоверенного
     * сервера не попадёт во внешний браузер.
     */
    override suspend fun open(url: String): Boolean {
        // The link is checked before an activity is needed, so a foreign URL is refused even with
        // no screen.
        if (!TelegramLink.isTelegramUrl(url)) return false
        val current = activity() ?: return false
        return try {
            current.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE),
            )
            true
        } catch (_: ActivityNotFoundException) {
            // На устройстве нет приложения, способного открыть ссылку.
            false
        }
    }

    /** Ждёт прихода приложения в foreground либо отмены до конца переданного бюджета паузы. */
    override suspend fun pause(seconds: Double) {
        // Прежнее ожидание прерывается отменой.
        waiter?.completeExceptionally(SessionException(SessionError.CANCELLED))
        val next = CompletableDeferred<Unit>()
        waiter = next
        try {
            // Timeout and wake both return normally; only cancel makes await throw. For example,
            // 1.5 seconds becomes 1500 ms.
            withTimeoutOrNull((seconds * 1000).toLong()) { next.await() }
        } finally {
            // Clear only if a newer pause hasn't already replaced this one.
            if (waiter === next) waiter = null
        }
    }

    /** Досрочно завершает текущую паузу. */
    fun wake() {
        waiter?.complete(Unit)
    }

    override fun cancel() {
        // Cleared before completion, so the finishing pause finds nothing left to clear.
        val current = waiter
        waiter = null
        current?.completeExceptionally(SessionException(SessionError.CANCELLED))
    }
}
