package app.solderex.mobile

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * SolderexNativeSpeech (Android mirror). No recognizer is present: `available` answers
 * `{supported:false,available:false,onDevice:false,authorized:false}`, `start` answers
 * `{state:"unavailable"}`, `poll` answers `{state:"unavailable",text:""}`, `stop` answers `{text:""}`,
 * and status/consent answer the microphone state with `speech:"restricted"` and `speechOnDevice:false`.
 */
@CapacitorPlugin(name = "SolderexNativeSpeech")
class SolderexNativeSpeechPlugin : SolderexPlugin() {
    /**
     * Runs on the main thread and lets a trusted, live activity answer, else rejects with `INACTIVE`.
     */
    private fun guarded(call: PluginCall, action: (MainActivity) -> Unit) = onMain {
        // `trusted()` and the activity lookup both run on the main thread, where the activity can
        // be used.
        val host = mainActivity
        if (trusted() && host != null) action(host) else call.reject("INACTIVE")
    }

    /**
     * Speech is always reported as `restricted` and not on-device; only the microphone state comes
     * from the device.
     */
    private fun state(host: MainActivity): JSObject =
        js("microphone" to host.microphone.state(), "speech" to "restricted", "speechOnDevice" to false)

    @PluginMethod
    fun available(call: PluginCall) = guarded(call) {
        // No recognizer exists in this build.
        call.resolve(js("supported" to false, "available" to false, "onDevice" to false, "authorized" to false))
    }

    @PluginMethod
    fun start(call: PluginCall) = guarded(call) { call.resolve(js("state" to "unavailable")) }

    @PluginMethod
    fun poll(call: PluginCall) = guarded(call) {
        call.resolve(js("state" to "unavailable", "text" to ""))
    }

    /**
     * `stop` skips the guard: it resolves with empty text even for an untrusted page or with no
     * live activity, so teardown never fails.
     */
    @PluginMethod
    fun stop(call: PluginCall) = onMain { call.resolve(js("text" to "")) }

    @PluginMethod
    fun permissions(call: PluginCall) = guarded(call) { host -> call.resolve(state(host)) }

    @PluginMethod
    fun requestMicrophone(call: PluginCall) = guarded(call) { host ->
        // Once the prompt settles, answers with the fresh state if the page is still trusted.
        host.microphone.request { _ -> if (trusted()) call.resolve(state(host)) else call.reject("INACTIVE") }
    }

    @PluginMethod
    fun requestSpeech(call: PluginCall) = guarded(call) { host ->
        // No speech consent exists: the current state answers without any prompt.
        call.resolve(state(host))
    }
}
