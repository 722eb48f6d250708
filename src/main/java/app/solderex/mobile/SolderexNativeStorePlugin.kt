/*
 * Registers the SolderexNativeStore bridge plugin, whose eight store methods each answer through
 * the inherited unavailable, so the page gets either an UNTRUSTED_ORIGIN or an UNAVAILABLE
 * rejection and never a result.
 */
package app.solderex.mobile

import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * JavaScript reaches these methods through the plugin name given here.
 */
@CapacitorPlugin(name = "SolderexNativeStore")
class SolderexNativeStorePlugin : SolderexPlugin() {
    @PluginMethod
    fun products(call: PluginCall) = unavailable(call)
    @PluginMethod
    fun purchase(call: PluginCall) = unavailable(call)
    @PluginMethod
    fun pending(call: PluginCall) = unavailable(call)
    @PluginMethod
    fun finish(call: PluginCall) = unavailable(call)
    @PluginMethod
    fun restore(call: PluginCall) = unavailable(call)
    @PluginMethod
    fun sync(call: PluginCall) = unavailable(call)
    @PluginMethod
    fun manageSubscriptions(call: PluginCall) = unavailable(call)
    @PluginMethod
    fun refund(call: PluginCall) = unavailable(call)
}
