package app.solderex.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * The microphone permission for voice capture. Concurrent requests share one system prompt.
 * MUST run on the main thread.
 */
class MicrophonePermission(private val activity: ComponentActivity) {

    private val prefs = activity.getSharedPreferences("solderex.permissions", Context.MODE_PRIVATE)
    private val waiting = mutableListOf<(Boolean) -> Unit>()
    /**
     * Result launchers must be registered before the activity is started, which is why this
     * happens in the constructor.
     */
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
        // "Don't ask again" reads as permanent-denial only after a denial.
        val permanent = !result && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        prefs.edit().putBoolean(DENIED, permanent).apply()
        // The list is copied and cleared first. A callback that calls request() again then starts
        // a new prompt instead of joining a list that is being cleared.
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it(result) }
    }

    fun granted(): Boolean = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * "granted", "denied" once the user refused and chose not to be asked again, otherwise
     * "undetermined".
     */
    fun state(): String = when {
        granted() -> "granted"
        // The rationale flag is also false before the first prompt. The stored flag is what
        // separates never-asked from permanently denied.
        prefs.getBoolean(DENIED, false) && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) -> "denied"
        else -> "undetermined"
    }

    /** Runs the prompt if needed. The callback carries the grant and may run immediately. */
    fun request(done: (Boolean) -> Unit) {
        // Already granted: the callback runs synchronously and is never queued.
        if (granted()) return done(true)
        waiting.add(done)
        // A prompt is already showing; its result answers this caller too.
        if (waiting.size > 1) return
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private companion object {
        const val DENIED = "microphoneDenied"
    }
}
