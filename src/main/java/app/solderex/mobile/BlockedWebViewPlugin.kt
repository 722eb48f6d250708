/*
 * Routes the four server path methods registered under the WebView plugin name to refuse, so a
 * page cannot set, read or persist the base path through them.
 */
package app.solderex.mobile

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Смена серверного пути WebView со страницы закрыта: все вызовы отклоняются.
 */
@CapacitorPlugin(name = "WebView")
class BlockedWebViewPlugin : Plugin() {
    @PluginMethod fun setServerAssetPath(call: PluginCall) = refuse(call)
    @PluginMethod fun setServerBasePath(call: PluginCall) = refuse(call)
    /**
     * Even this read-only getter is refused, so the current path is not revealed.
     */
    @PluginMethod fun getServerBasePath(call: PluginCall) = refuse(call)
    @PluginMethod fun persistServerBasePath(call: PluginCall) = refuse(call)
}
