// Stand-in for the WebView provider's support-library glue, which a device's WebView APK carries and
// Robolectric lacks. androidx.webkit loads this class through WebView's class loader
// (app.solderex.host.HostWebView) and talks to it through InvocationHandlers for the
// org.chromium.support_lib_boundary interfaces. It keeps, per WebView, the web-message listeners
// and document-start scripts the app registers, so the host can post page messages as a WebView does.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface

object SupportLibReflectionUtil {
    /** Offered features; WEB_MESSAGE_ARRAY_BUFFER stays off, so messages carry string data. */
    private val FEATURES = arrayOf("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1")

    /** A web-message listener registered under a page global, with its allowed origin rules. */
    class Listener(val originRules: List<String>, val handler: InvocationHandler)

    /** What one WebView holds: its listeners by object name and its document-start scripts. */
    class Page {
        val listeners = LinkedHashMap<String, Listener>()
        val scripts = mutableListOf<Pair<String, List<String>>>()
    }

    private val pages = WeakHashMap<WebView, Page>()

    fun page(webView: WebView): Page = pages.getOrPut(webView) { Page() }

    private fun handler(answer: (String, Array<out Any?>) -> Any?) =
        InvocationHandler { _, method, args -> answer(method.name, args ?: emptyArray()) }

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { name, args ->
        when (name) {
            "getSupportedFeatures" -> FEATURES.clone()
            "createWebView" -> provider(page(args[0] as WebView))
            else -> throw UnsupportedOperationException(name)
        }
    }

    private fun provider(page: Page): InvocationHandler = handler { name, args ->
        when (name) {
            "addWebMessageListener" -> {
                @Suppress("UNCHECKED_CAST")
                page.listeners[args[0] as String] =
                    Listener((args[1] as Array<String>).toList(), args[2] as InvocationHandler)
            }
            "removeWebMessageListener" -> page.listeners.remove(args[0] as String)
            "addDocumentStartJavaScript" -> {
                @Suppress("UNCHECKED_CAST")
                val entry = (args[0] as String) to (args[1] as Array<String>).toList()
                page.scripts.add(entry)
                handler { method, _ -> if (method == "remove") page.scripts.remove(entry) else null }
            }
            else -> throw UnsupportedOperationException(name)
        }
    }

    private val onPostMessage = WebMessageListenerBoundaryInterface::class.java.getMethod(
        "onPostMessage", WebView::class.java, InvocationHandler::class.java, Uri::class.java,
        Boolean::class.javaPrimitiveType, InvocationHandler::class.java,
    )

    /**
     * Posts [data] from a page of [origin] on the channel [name], as `window[name].postMessage` in a
     * frame would. Like WebView, a listener hears only origins that match its rules. Messages posted
     * back through the reply proxy go to [replies]. Returns false when no listener heard it.
     */
    fun post(webView: WebView, name: String, data: String, origin: String, mainFrame: Boolean, replies: (String) -> Unit): Boolean {
        val listener = page(webView).listeners[name] ?: return false
        if (listener.originRules.none { it == "*" || it == origin }) return false
        val message = handler { method, _ ->
            when (method) {
                "getData" -> data
                "getPorts" -> emptyArray<InvocationHandler>()
                "getSupportedFeatures" -> emptyArray<String>()
                else -> throw UnsupportedOperationException(method)
            }
        }
        var peer: Any? = null
        val reply = handler { method, args ->
            when (method) {
                "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                "postMessage" -> replies(args[0] as String)
                else -> throw UnsupportedOperationException(method)
            }
        }
        listener.handler.invoke(null, onPostMessage, arrayOf(webView, message, Uri.parse(origin), mainFrame, reply))
        return true
    }
}
