/*
 * Maps the generic request method and each HTTP verb method under the CapacitorHttp name onto
 * refuse, so no request options are read and no native request starts from here.
 */
package app.solderex.mobile

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Нативный HTTP-мост Capacitor закрыт: все вызовы отклоняются.
 */
@CapacitorPlugin(name = "CapacitorHttp")
class BlockedHttpPlugin : Plugin() {
    /**
     * The generic request, whatever its method, gets the same answer as the verb methods below.
     */
    @PluginMethod fun request(call: PluginCall) = refuse(call)
    @PluginMethod fun get(call: PluginCall) = refuse(call)
    @PluginMethod fun post(call: PluginCall) = refuse(call)
    @PluginMethod fun put(call: PluginCall) = refuse(call)
    @PluginMethod fun patch(call: PluginCall) = refuse(call)
    @PluginMethod fun delete(call: PluginCall) = refuse(call)
}
