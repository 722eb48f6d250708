package app.solderex.mobile

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.solderex.core.PushRules
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android-часть push: Firebase, разрешения, каналы уведомлений и маршрут из нажатого push.
 */
object AndroidPush {
    /**
     * takeRoute reads and then removes both extras, so whoever builds the notification intent must
     * use these same keys.
     */
    const val ROUTE_EXTRA = "route"
    const val SCREEN_EXTRA = "screen"

    private const val PREFS = "solderex.permissions"
    /** Отметка, что разрешение на push уже запрашивали. */
    private const val ASKED = "pushAsked"

    /** Firebase настроен самим приложением: без google-services.json FCM недоступен. */
    fun isConfigured(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    /**
     * POST_NOTIFICATIONS became a runtime permission in API 33; below that there is nothing to ask
     * for.
     */
    val asksAtRuntime: Boolean get() = Build.VERSION.SDK_INT >= 33

    /** Разрешено пользователем в настройках системы так, как оно сейчас разделено. */
    fun enabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Для Android 13+ настройки канала не хватает: POST_NOTIFICATIONS создаёт второй
     * источник системного решения. Публикация возможна только при обоих условиях.
     */
    fun canPost(context: Context): Boolean = enabled(context) && (!asksAtRuntime || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** Состояние разрешения для экрана по правилам PushRules. */
    fun permission(context: Context): String = PushRules.permission(enabled(context), asksAtRuntime, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ASKED, false))

    /**
     * The flag is never cleared here, so permission() keeps treating the request as made after
     * restarts.
     */
    fun markAsked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ASKED, true).apply()
    }

    /** FCM-токен через PushRules; ожидание ограничено timeoutMs. */
    suspend fun token(timeoutMs: Long): String? {
        // A timeout yields null, the same as a failed task, and PushRules.token decides what
        // reaches the caller.
        val raw = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<String?> { continuation ->
                try {
                    // This can throw when Firebase is not initialised; the catch turns that into
                    // null instead of a crash.
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener { task -> continuation.resume(if (task.isSuccessful) task.result else null) }
                } catch (_: Exception) {
                    continuation.resume(null)
                }
            }
        }
        return PushRules.token(raw)
    }

    /** Забрать адрес из нажатого push и удалить его из intent: поворот не повторит действие. */
    fun takeRoute(intent: Intent): String? {
        return try {
            // The route is computed before the extras are removed; if PushRules throws, the extras
            // stay in the intent.
            val path = PushRules.route(intent.getStringExtra(ROUTE_EXTRA), intent.getStringExtra(SCREEN_EXTRA))
            intent.removeExtra(ROUTE_EXTRA)
            intent.removeExtra(SCREEN_EXTRA)
            path
        } catch (_: Exception) {
            null // чужой/повреждённый extra не должен рушить запуск.
        }
    }

    /**
     * Reusing an existing channel id only updates its name, so changing importance here won't
     * affect installs that already have the channel.
     */
    fun createChannels(context: Context) {
        val system = context.getSystemService(NotificationManager::class.java)
        if (system == null) return
        system.createNotificationChannels(
            listOf(
                NotificationChannel(PushRules.CHANNEL_REMINDERS, context.getString(R.string.push_channel_reminders), NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(PushRules.CHANNEL_SERVICE, context.getString(R.string.push_channel_service), NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }
}
