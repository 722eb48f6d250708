/*
 * Decides what web content may ask of the device. Media capture follows NativeBoundary's decision
 * and needs a bundled WebView URL. Geolocation is always refused and prompts are always cancelled.
 * Alerts and confirms get default handling only when both URLs are bundled.
 */
package app.solderex.mobile

import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebView
import app.solderex.core.NativeBoundary
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

internal class SolderexWebChromeClient(
    private val bridge: Bridge,
    private val microphone: MicrophonePermission,
) : BridgeWebChromeClient(bridge) {
    override fun onPermissionRequest(request: PermissionRequest) {
        val decision = NativeBoundary.mediaCaptureDecision(
            request.origin?.toString(),
            request.resources.toList(),
            microphone.granted(),
        )
        // The URL check comes first, so even a GRANT decision is denied while a non-bundled page
        // is showing.
        if (!NativeBoundary.bundledUrl(bridge.webView.url) || decision == NativeBoundary.MediaDecision.DENY) {
            request.deny()
        } else if (decision == NativeBoundary.MediaDecision.GRANT) {
            // Only audio capture is granted, whatever else was requested.
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            // Any other decision asks for the microphone, and the URL is checked again in the
            // callback because the page may change while the system prompt is open.
            microphone.request { granted ->
                if (granted && NativeBoundary.bundledUrl(bridge.webView.url)) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else request.deny()
            }
        }
    }
    /**
     * allow and retain are both false, so the origin is refused and the answer is not remembered.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        callback?.invoke(origin, false, false)
    }
    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
        result.cancel(); return true
    }
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean =
        if (NativeBoundary.bundledUrl(url) && NativeBoundary.bundledUrl(bridge.webView.url)) super.onJsAlert(view, url, message, result) else { result.cancel(); true }
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean =
        if (NativeBoundary.bundledUrl(url) && NativeBoundary.bundledUrl(bridge.webView.url)) super.onJsConfirm(view, url, message, result) else { result.cancel(); true }
}
