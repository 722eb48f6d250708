package app.solderex.mobile

import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * SolderexNativeDevice (Android mirror). Every method, `configure` included, is a fail-closed `unavailable`.
 */
@CapacitorPlugin(name = "SolderexNativeDevice")
class SolderexNativeDevicePlugin : SolderexPlugin() {
    /**
     * `configure` stores nothing either, so later `status` and `stop` calls answer the same way.
     */
    @PluginMethod
    fun configure(call: PluginCall) = unavailable(call)

    @PluginMethod
    fun status(call: PluginCall) = unavailable(call)

    @PluginMethod
    fun stop(call: PluginCall) = unavailable(call)
}
