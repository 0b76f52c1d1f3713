/*
 * Reads the asset pack page's HTML in a coroutine and puts a script with the context JSON right
 * after the <head> tag, or before everything when there is none. It then loads the result with the
 * file's own URI as base, so relative paths resolve inside the pack. Messages the page posts reach
 * [onEvent] through the JavaScript interface, and native results go back by calling optional
 * global functions on the page. The view exists from [presentView] until [dispose]; purchase,
 * restore and close requests are passed to the [Listener], which must be set to receive them.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import fi.selbenix.common.Log
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows an asset pack page (paywall, sign-in, register, launch screens, other assets) in a web view
 * over [containerView]. Before its scripts run, the page gets `window.paywallContext`: the flow
 * ([initialContext]), the access state, the meter counts, the store's products, the article and
 * the injected parameters. The page talks back through `PaywallBridge.postMessage(json)`.
 */
class PurchaseFlowViewPresenter @JvmOverloads internal constructor(
    private val htmlProvider: AssetPackHtmlProvider,
    private val htmlFile: AssetPackHtmlFile,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val coroutineScope: CoroutineScope,
    val initialContext: String = "",
    private val configuration: Configuration = Configuration(),
    private val mediaUploadHelper: WebViewMediaUploadHelper? = null,
) : PaywallIapContext.PurchaseErrorListener, PaywallJavascriptInterface.Listener {

    /**
     * @param showImmediately show the web view at once instead of fading it in once loaded.
     * @param showCloseButton put a native close button over the page.
     */
    class Configuration(
        val showImmediately: Boolean = false,
        val showCloseButton: Boolean = true,
    )

    /**
     * Extra key/value parameters for the page, exposed to it as paywallContext.params.
     */
    interface InjectionContext {
        val values: Map<String, String>
    }

    class InjectionContextDefault(override val values: Map<String, String>) : InjectionContext

    /**
     * Each method is reached from the page or the native close button; with no listener set, these
     * requests are dropped.
     */
    interface Listener {
        fun onRestorePurchases()
        fun onStartPurchase(productIdentifier: String)
        fun onCloseViewRequest()
        fun onCloseButtonClicked()

        /** A link the page opens; true when it is handled here, and the page stays. */
        fun onOpenUrl(url: String): Boolean = false
    }

    private var listener: Listener? = null
    private var rootView: FrameLayout? = null
    private var webView: WebView? = null
    /**
     * The page-loading coroutine, kept so that [dispose] can cancel a load that has not finished.
     */
    private var loadJob: Job? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    @JvmOverloads
    fun presentView(articleContext: ArticleContext? = null, injectionContext: InjectionContext? = null) {
        // A second call while a view is shown does nothing; only [dispose] clears rootView and
        // allows presenting again.
        if (rootView != null) return
        val file = htmlProvider.file(htmlFile)
        if (file == null) {
            Log.warn { "No asset pack file for $htmlFile" }
            listener?.onCloseViewRequest()
            return
        }
        // Views are created before the coroutine loads anything, so the web view exists when the
        // HTML is ready. With fading on, the root stays transparent until the page finishes.
        val root = createViews()
        loadJob = coroutineScope.launch {
            // When no access value comes back, the page sees "unknown".
            val access = accessInformation.valueOrNull() ?: "unknown"
            val context = contextJson(access, articleContext, injectionContext)
            val html = try {
                file.readText()
            } catch (e: Exception) {
                Log.warn(e)
                listener?.onCloseViewRequest()
                return@launch
            }
            val script = "<script>window.paywallContext = $context;</script>"
            // 6 is the length of "<head>", so the script goes right after the tag: "<head><title>"
            // becomes "<head><script>…</script><title>". The search matches only a bare tag, so
            // "<head lang=…>" falls to the prepend branch.
            val headIndex = html.indexOf("<head>", ignoreCase = true)
            val page = if (headIndex >= 0) {
                html.substring(0, headIndex + 6) + script + html.substring(headIndex + 6)
            } else {
                script + html
            }
            // Only File entries carry a URL fragment; for example, a fragment "offer" makes the
            // base URI end in "#offer".
            val fragment = (htmlFile as? AssetPackHtmlFile.File)?.urlFragment?.let { "#$it" }.orEmpty()
            webView?.loadDataWithBaseURL(Uri.fromFile(file).toString() + fragment, page, "text/html", "utf-8", null)
        }
        containerView.addView(root)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createViews(): FrameLayout {
        val context = containerView.context
        val root = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Clickable, so that touches on the overlay are not passed to the views under it.
            isClickable = true
            if (!configuration.showImmediately) alpha = 0f
        }
        val webView = WebView(context).apply {
            // JavaScript serves the page scripts and the bridge, DOM storage holds page state, and
            // file access reaches the pack's local files.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            // The page's scripts reach this presenter through the object exposed under the name
            // PaywallBridge, which they call with JSON messages.
            addJavascriptInterface(PaywallJavascriptInterface(this@PurchaseFlowViewPresenter), "PaywallBridge")
            webViewClient = object : WebViewClient() {
                // A link is kept from the web view only when the listener claims it; otherwise,
                // including with no listener, the web view loads it itself.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    listener?.onOpenUrl(request.url.toString()) == true

                override fun onPageFinished(view: WebView, url: String?) {
                    if (!configuration.showImmediately) {
                        // Reads rootView when loading finishes, which is null after dispose, so a
                        // late finish does nothing.
                        this@PurchaseFlowViewPresenter.rootView?.animate()?.alpha(1f)?.setDuration(ANIMATION_DURATION_MS)?.start()
                    }
                }
            }
            // File inputs on the page go to the media upload helper; with no helper, returning
            // false leaves the chooser to the web view's default handling.
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean = mediaUploadHelper?.showMediaChooserIfSupported(webView.context, filePathCallback, fileChooserParams) ?: false
            }
        }
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (configuration.showCloseButton) {
            val closeButton = Button(context).apply {
                setText(R.string.ui_purchase_flow_close_button_title)
                setOnClickListener { listener?.onCloseButtonClicked() }
            }
            root.addView(closeButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        // These fields are set only here and cleared only in [dispose]; together they mark the
        // view as present.
        this.webView = webView
        this.rootView = root
        return root
    }

    /**
     * Example: context "paywall", access "no_access" and 2 of 5 free articles used give
     * {"context":"paywall","access":"no_access","platform":"android","meter":{"remaining":3,"used":2,"total":5},"products":[],"params":{}}.
     * "article" and "meter" appear only when given, while "products" and "params" are always
     * present, possibly empty.
     */
    private fun contextJson(access: String, articleContext: ArticleContext?, injectionContext: InjectionContext?): JSONObject =
        JSONObject().apply {
            put("context", initialContext)
            put("access", access)
            put("platform", "android")
            articleContext?.let { put("article", JSONObject().put("publisher_id", it.publisherId)) }
            paywall?.let {
                put(
                    "meter",
                    JSONObject()
                        .put("remaining", it.numberOfRemainingFreeArticles)
                        .put("used", it.numberOfUsedFreeArticles)
                        .put("total", it.numberOfFreeArticlesForPeriod)
                )
            }
            put("products", JSONArray().apply {
                iapContext?.products?.forEach { product ->
                    put(
                        JSONObject()
                            .put("identifier", product.identifier)
                            .put("title", product.title)
                            .put("description", product.description)
                            .put("price", product.price)
                            .put("type", product.typeForAnalytics)
                    )
                }
            })
            // With no injection context, params is the empty object {}.
            put("params", JSONObject(injectionContext?.values.orEmpty()))
        }

    /**
     * Tells the page that the purchases were restored.
     */
    fun onRestorePurchases() {
        // The && guard makes the call do nothing on pages that define no such handler.
        webView?.evaluateJavascript("window.paywallDidRestorePurchases && window.paywallDidRestorePurchases();", null)
    }

    override fun onPurchaseError(productIdentifier: String?) {
        // JSONObject.quote turns the id into a quoted, escaped string literal, so quotes in an id
        // cannot break the script; a null id is sent as the empty string.
        webView?.evaluateJavascript(
            "window.paywallPurchaseFailed && window.paywallPurchaseFailed(${JSONObject.quote(productIdentifier.orEmpty())});",
            null
        )
    }

    override fun onEvent(event: PaywallJavascriptInterface.Event) {
        val context = containerView.context
        when (event) {
            is PaywallJavascriptInterface.Event.SignIn -> {
                // Sign-in stores the email and token in the profile and in the OAuth credentials,
                // refreshes entitlements regardless of their expiry, then asks the listener to
                // close the page.
                val userProfile = Provider.static.userProfile
                userProfile.userName = event.email
                userProfile.distfreeToken = event.userToken
                Provider.async?.oauth2LoginManager?.setCredentials(OAuth2LoginManager.Credentials(event.userToken, null, event.email, null))
                Provider.async?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
                listener?.onCloseViewRequest()
            }
            is PaywallJavascriptInterface.Event.StartPurchase -> {
                // Registers this page for purchase failures before the listener starts the
                // purchase, so even an immediate failure comes back here.
                iapContext?.purchaseErrorListener = this
                listener?.onStartPurchase(event.productIdentifier)
            }
            PaywallJavascriptInterface.Event.RestorePurchases -> listener?.onRestorePurchases()
            // NEW_TASK is added because the container's context need not be an activity.
            PaywallJavascriptInterface.Event.OpenSystemAppSettings -> context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            PaywallJavascriptInterface.Event.OpenSystemPushSettings -> Provider.static.notificationsManager.openSystemPushSettings()
            PaywallJavascriptInterface.Event.RequestPushNotificationPermission ->
                Provider.static.notificationsManager.requestNotificationPermission(context, true)
        }
    }

    /**
     * Removes the view; [smoothly] fades it out first.
     */
    fun dispose(smoothly: Boolean) {
        // Cancelling the load first keeps a pending load from going on after the view is gone.
        loadJob?.cancel()
        loadJob = null
        // Clears the context's listener only while it is still this page, so a newer page that
        // took it over keeps it.
        if (iapContext?.purchaseErrorListener === this) {
            iapContext.purchaseErrorListener = null
        }
        val root = rootView ?: return
        val webView = webView
        // The fields are cleared at once, before any fade. A second dispose therefore returns
        // early, and [presentView] may run again while the old view is still fading.
        rootView = null
        this.webView = null
        val remove = {
            containerView.removeView(root)
            webView?.destroy()
        }
        if (smoothly) {
            // The old view is removed and its web view destroyed only when the fade ends, after
            // ANIMATION_DURATION_MS.
            root.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).withEndAction { remove() }.start()
        } else {
            remove()
        }
    }

    private companion object {
        const val ANIMATION_DURATION_MS = 200L
    }
}

/**
 * The access state for a page with no article: "access" with any current entitlement,
 * "no_access" without, "unknown" when there are no entitlements.
 */
fun legacyAccessInformation(): Single<String> = Single.fromCallable {
    val entitlementsProvider = Provider.async?.entitlementsProvider
    // fromCallable runs this block again for each subscriber, so every page gets the state as it
    // is at its own load time.
    when {
        entitlementsProvider == null -> "unknown"
        entitlementsProvider.currentEntitlements.any() -> "access"
        else -> "no_access"
    }
}
