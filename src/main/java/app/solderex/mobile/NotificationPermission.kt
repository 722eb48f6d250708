package app.solderex.mobile

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The notification permission, behind the recurring-reminders switch. Concurrent requests share
 * one system prompt. MUST run on the main thread.
 */
class NotificationPermission(private val activity: ComponentActivity) {

    private val waiting = mutableListOf<() -> Unit>()
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The grant result itself is not passed on; every waiting caller is simply resumed.
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it() }
    }

    /**
     * Shows the prompt when Android asks for this permission at runtime and notifications are not
     * yet enabled, then runs [done]; otherwise runs [done] at once. MUST run on the main thread.
     */
    fun request(done: () -> Unit) {
        if (!AndroidPush.asksAtRuntime || AndroidPush.enabled(activity)) return done()
        AndroidPush.markAsked(activity)
        waiting.add(done)
        // A prompt is already showing; this caller is resumed when it returns.
        if (waiting.size > 1) return
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
