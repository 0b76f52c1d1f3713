package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import org.json.JSONObject

/**
 * The meter or paywall overlay page shown over an article. Its purchase messages and its purchase
 * flow links go to [listener]; `richie-purchase-flow://reset-meter` resets the meter. Purchase
 * failures are passed on to the page.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class PaywallMeterOverlay(
    context: Context,
    private val htmlProvider: AssetPackHtmlProvider,
    private val listener: Listener?,
) : FrameLayout(context), PaywallIapContext.PurchaseErrorListener {
    interface Listener {
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallMeterSignIn(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
        fun onResetMeterClicked()
    }

    private val webView = WebView(context)

    /** The page shown, or null while hidden. */
    var file: AssetPackHtmlFile? = null
        private set

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        webView.addJavascriptInterface(
            PaywallJavascriptInterface(object : PaywallJavascriptInterface.Listener {
                override fun onEvent(event: PaywallJavascriptInterface.Event) {
                    if (event is PaywallJavascriptInterface.Event.StartPurchase) {
                        listener?.onPaywallOverlayStartPurchase(event.productIdentifier)
                    }
                }
            }),
            JAVASCRIPT_INTERFACE_NAME,
        )
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url.toString())
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        visibility = GONE
    }

    private fun handleUrl(url: String): Boolean {
        if (url == "${PurchaseFlowWebViewCallbacks.SCHEME}://reset-meter") {
            listener?.onResetMeterClicked()
            return true
        }
        val callback = PurchaseFlowWebViewCallbacks.onCallback(url) ?: return false
        @Suppress("UNCHECKED_CAST")
        val params = callback.params.filterValues { it != null } as Map<String, String>
        when (callback) {
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> listener?.onPaywallMeterSubscribe(params)
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> listener?.onPaywallMeterSignIn(params)
            is PurchaseFlowWebViewCallbacks.Callback.Register -> listener?.onPaywallMeterRegister(params)
        }
        return true
    }

    /**
     * Shows [file] over the whole of [container]; hides the overlay when the asset pack lacks it.
     */
    fun show(container: ViewGroup, file: AssetPackHtmlFile) {
        val html = htmlProvider.file(file)
        if (html == null) {
            Log.warn("No asset pack page for paywall overlay $file")
            hide()
            return
        }
        if (parent !== container) {
            (parent as? ViewGroup)?.removeView(this)
            container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        if (this.file != file) {
            val fragment = (file as? AssetPackHtmlFile.File)?.urlFragment?.let { "#$it" } ?: ""
            webView.loadUrl(Uri.fromFile(html).toString() + fragment)
            this.file = file
        }
        visibility = VISIBLE
    }

    /** Tells the page that the purchase it started failed. */
    override fun onPurchaseError(productIdentifier: String?) {
        webView.evaluateJavascript(
            "window.paywallPurchaseFailed && window.paywallPurchaseFailed(${JSONObject.quote(productIdentifier.orEmpty())});",
            null
        )
    }

    fun hide() {
        visibility = GONE
        file = null
        webView.loadUrl("about:blank")
    }

    companion object {
        const val JAVASCRIPT_INTERFACE_NAME = "PaywallBridge"
    }
}
