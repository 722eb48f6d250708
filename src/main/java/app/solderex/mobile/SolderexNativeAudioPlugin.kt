/*
 * Binds the SolderexNativeAudio bridge name to seven plugin methods, each handing its call
 * straight to the inherited unavailable helper. No state is kept, so the call order does not
 * matter.
 */
package app.solderex.mobile

import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * SolderexNativeAudio (Android mirror). Every method answers with the same fail-closed `unavailable`.
 */
@CapacitorPlugin(name = "SolderexNativeAudio")
class SolderexNativeAudioPlugin : SolderexPlugin() {
    @PluginMethod
    fun start(call: PluginCall) = unavailable(call)

    @PluginMethod
    fun status(call: PluginCall) = unavailable(call)

    @PluginMethod
    fun stop(call: PluginCall) = unavailable(call)

    @PluginMethod
    fun cancel(call: PluginCall) = unavailable(call)

    @PluginMethod
    fun readOnce(call: PluginCall) = unavailable(call)

    @PluginMethod
    fun discard(call: PluginCall) = unavailable(call)

    /**
     * The call's arguments are never read here; the call object is passed on as received.
     */
    @PluginMethod
    fun adoptQuickTake(call: PluginCall) = unavailable(call)
}
