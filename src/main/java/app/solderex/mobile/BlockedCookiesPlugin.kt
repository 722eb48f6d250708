/*
 * Sends every cookie method that the page can call under the CapacitorCookies plugin name to the
 * same refuse helper, so none of these methods reads or changes cookies itself.
 */
package app.solderex.mobile

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Cookie-мост Capacitor закрыт: все вызовы отклоняются.
 */
@CapacitorPlugin(name = "CapacitorCookies")
class BlockedCookiesPlugin : Plugin() {
    /**
     * No argument of the call is examined before refusing.
     */
    @PluginMethod fun getCookies(call: PluginCall) = refuse(call)
    @PluginMethod fun setCookie(call: PluginCall) = refuse(call)
    @PluginMethod fun deleteCookie(call: PluginCall) = refuse(call)
    @PluginMethod fun clearCookies(call: PluginCall) = refuse(call)
    @PluginMethod fun clearAllCookies(call: PluginCall) = refuse(call)
}
