package app.solderex.mobile

import com.getcapacitor.PluginCall

/**
 * Same message and code as unavailable in SolderexPlugin.
 */
internal fun refuse(call: PluginCall) = call.reject(UNAVAILABLE_MESSAGE, "UNAVAILABLE")
