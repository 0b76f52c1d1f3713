/*
 * Wraps one WebView with JavaScript and DOM storage enabled and adapts its platform callbacks.
 * configureJavascriptInterface exposes a bridge object whose calls are reposted to the main
 * thread. configureWebViewClients routes both WebViewClient and WebChromeClient events to one
 * abstract client. Configure both before loadUrl so that the first page sees the bridge and its
 * events are reported; after dispose the view is destroyed and cannot be used.
 */
package fi.selbenix.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.common.ui.DoubleTapListener

/**
 * A WebView for ads and pages: pages post messages to the app through the global
 * `RichieBridge.postMessage(type, name, data)`, and the WebView's events reach one [WebViewClient].
 */
@SuppressLint("SetJavaScriptEnabled")
class WebViewWrapper(context: Context) {
    fun interface MessageListener {
        fun onMessage(type: String, name: String, data: String)
    }

    /**
     * Receives events from both platform clients; every method is abstract, so an implementation
     * must handle all of them.
     */
    abstract class WebViewClient {
        abstract fun onConsoleMessage(view: View, message: String)
        abstract fun onHideCustomView(view: WebView)
        abstract fun onPageCommitVisible(view: WebView, url: String)
        abstract fun onPageFinished(view: View, url: String)
        abstract fun onPageStarted(view: View, url: String)
        abstract fun onProgressChanged(view: View, value: Int)
        abstract fun onReceivedError(view: View, errorCode: Int, description: String, failingUrl: String)
        abstract fun onShowCustomView(view: WebView, customView: View, callback: WebChromeClient.CustomViewCallback)
        abstract fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean
        /**
         * Returning null lets the WebView load the request itself; WebView calls this on a
         * background thread, not the main one.
         */
        abstract fun shouldInterceptRequest(view: WebView, webResourceRequest: WebResourceRequest): WebResourceResponse?
        abstract fun shouldOverrideUrlLoading(view: View, url: String): Boolean
    }

    /**
     * Created with the wrapper; JavaScript is needed for the bridge, and DOM storage for pages
     * that use localStorage.
     */
    val view = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    /**
     * Moves bridge calls from the WebView's JavaScript thread onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * JvmOverloads gives Java callers a form without a callback; when a callback is given, it
     * receives the script's result as a JSON string on the main thread.
     */
    @JvmOverloads
    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>? = null) {
        view.evaluateJavascript(script, resultCallback)
    }

    /**
     * Each message reaches [listener] on the main thread.
     */
    fun configureJavascriptInterface(listener: MessageListener) {
        // Only methods annotated with JavascriptInterface are visible to the page.
        view.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(type: String, name: String, data: String) {
                mainHandler.post { listener.onMessage(type, name, data) }
            }
        }, "RichieBridge")
    }

    fun configureWebViewClients(client: WebViewClient) {
        // Each call replaces both platform clients, so only the last client passed gets events.
        view.webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = client.onPageStarted(view, url)
            override fun onPageFinished(view: WebView, url: String) = client.onPageFinished(view, url)
            override fun onPageCommitVisible(view: WebView, url: String) = client.onPageCommitVisible(view, url)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                client.shouldOverrideUrlLoading(view, request.url.toString())
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                client.shouldInterceptRequest(view, request)

            // The newer request-based overload is not overridden, so its default passes only
            // main-frame errors on to this one.
            @Deprecated("The only form that gives the error code and description on every API level")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) =
                client.onReceivedError(view, errorCode, description, failingUrl)
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                client.onConsoleMessage(view, consoleMessage.message())
                // Returning true marks the message as handled, so the WebView does not log it
                // again itself.
                return true
            }
            override fun onProgressChanged(view: WebView, newProgress: Int) = client.onProgressChanged(view, newProgress)
            override fun onShowCustomView(customView: View, callback: CustomViewCallback) = client.onShowCustomView(view, customView, callback)
            override fun onHideCustomView() = client.onHideCustomView(view)
            // Returning true commits the client to invoking filePathCallback; false leaves the
            // chooser to the default handling.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams) =
                client.onShowFileChooser(filePathCallback, fileChooserParams)
        }
    }

    fun loadUrl(url: String) = view.loadUrl(url)

    fun refresh() = view.reload()

    fun dispose() = view.destroy()

    @SuppressLint("ClickableViewAccessibility")
    fun setDoubleTapListener(listener: DoubleTapListener) {
        val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(event: MotionEvent): Boolean {
                listener.onDoubleTap()
                return false
            }
        })
        // The && false makes the listener always return false, so the detector sees each touch
        // first and every touch still reaches the WebView's own scrolling and link handling.
        view.setOnTouchListener { _, event -> detector.onTouchEvent(event) && false }
    }
}
