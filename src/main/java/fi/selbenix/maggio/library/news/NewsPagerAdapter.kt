/*
 * Builds the swiper's pages on demand by index: an article page holds the web view with a hidden
 * progress bar, and a slot-ad page is a frame that fillSlot fills when the ad manager has a
 * flight. Each page's state lives in maps keyed by page index, which destroyPage empties for one
 * index and invalidate empties for all. followCurrentPage keeps currentPage in step with a flow of
 * indexes. That index decides which slot ad gets appear and disappear calls, and which article
 * page modifyViewsIfNeededByPaywall covers. At most one overlay is created at a time; it is held
 * in paywallMeterOverlay and removed on every page change.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.KeyValueStore
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.swiper.Swiper
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.io.File

/**
 * The pages of the article swiper: each article is an MRAID web view loading the article's local
 * URL (answered by [LocalAssetUrlInterceptor]), each slot ad an [AdView] of the slot's next
 * flight. Paywall overlays (meter or paywall) are shown over the current page.
 */
class NewsPagerAdapter(
    private val activity: Activity,
    private val webViewListener: WebViewListener,
    private val paywallIapContext: PaywallIapContext,
    private val articles: NewsArticleFragmentArticles,
    private val adManager: AdManager,
    private val allowZoom: Boolean,
    private val ignoreSystemTextSize: Boolean,
    private val articleAccessState: Single<String>,
    private val paywallMeterOverlayListener: PaywallMeterOverlay.Listener?,
    private val paywallInfoProvider: PaywallInfoProvider?,
    private val scope: CoroutineScope,
) : Swiper.Adapter {

    /**
     * Implemented by the host screen; the single instance is handed to
     * configureArticleMraidWebViewWrapper for every article page, so its callbacks carry the
     * publisher id and content hash to tell pages apart.
     */
    interface WebViewListener {
        fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView(webView: WebView)
        fun onSetSwipingEnabled(swipingEnabled: Boolean)
        fun onAllowHorizontalScroll(allow: Boolean)
        fun onLinkClicked(url: String, publisherId: String, contentHash: String?)
        fun photoGalleryUrlIntercepted(url: String, articlePublisherId: String, articleContentHash: String?): Boolean
        fun onOpenSignIn()
    }

    /**
     * Filled by createArticlePage and emptied by destroyPage or invalidate; an index with no entry
     * here is a slot page, a destroyed page or one never created.
     */
    private val holders = mutableMapOf<Int, WebViewHolder>()
    /**
     * One login-state subscription per article page; disposing it with the page stops a destroyed
     * page's holder from being called on sign-in changes.
     */
    private val loginSubscriptions = mutableMapOf<Int, Disposable>()
    /**
     * Slot frames stay registered even while empty, so updateAds can fill them once a flight
     * becomes available; child 0, once added, is the AdView.
     */
    private val slotPages = mutableMapOf<Int, FrameLayout>()
    /**
     * One store file in the app's files directory, shared by the wrappers of all article pages of
     * this adapter.
     */
    private val keyValueStore = KeyValueStore(File(activity.filesDir, "news-article-mraid.json"))
    private val httpEventProcessor = WebViewHttpEventProcessor()
    /**
     * Stays -1 until the page flow gives its first value; no page has that index, so until then
     * the lookups by currentPage give null.
     */
    private var currentPage = -1

    /** The overlay shown over the current page; purchase errors started from it go to it. */
    var paywallMeterOverlay: PurchaseFlowViewPresenter? = null
        private set

    /**
     * Counts slot ads as well as articles, because the entries list mixes both.
     */
    override val pageCount: Int
        get() = articles.entries.size

    /**
     * A slot frame is registered before fillSlot runs, so a slot with no flight yet can still be
     * filled later by updateAds.
     */
    override fun createPage(container: ViewGroup, index: Int): View {
        return when (val entry = articles.entries[index]) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> createArticlePage(index, entry.article)
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> FrameLayout(activity).also {
                slotPages[index] = it
                fillSlot(it, entry.slotName)
            }
        }
    }

    /**
     * Each step is a no-op for the other kind of page, since only the matching maps hold the
     * index.
     */
    override fun destroyPage(container: ViewGroup, index: Int, page: View) {
        loginSubscriptions.remove(index)?.dispose()
        holders.remove(index)?.let { holder ->
            holder.nativeAdBridge.removeAds()
            holder.mraidWebViewWrapper.dispose()
        }
        // slotAdView reads slotPages, so it must run before the slot page is removed.
        slotAdView(index)?.dispose()
        slotPages.remove(index)
    }

    private fun createArticlePage(index: Int, id: NewsArticleIdentification): View {
        val page = FrameLayout(activity)
        val wrapper = MraidWebViewWrapper(activity, keyValueStore, Provider.static.nativeRequestQueue)
        val webView = wrapper.webView
        // A textZoom of 100 keeps the system font-size setting from scaling the article text.
        webView.settings.apply {
            setSupportZoom(allowZoom)
            builtInZoomControls = allowZoom
            displayZoomControls = false
            if (ignoreSystemTextSize) textZoom = 100
        }
        page.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Starts invisible and is passed to the holder along with the web view.
        val progressBar = ProgressBar(activity).apply { visibility = View.INVISIBLE }
        page.addView(progressBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        val holder = WebViewHolder(webView, page, wrapper, progressBar, id.publisherId)
        holders[index] = holder
        // The page is reloaded when the user signs in or out, so it shows what the user may read.
        Provider.async?.loginStateProvider?.loginState?.skip(1)?.subscribe { holder.onUserLoggedInStatusChanged(it) }
            ?.let { loginSubscriptions[index] = it }
        val urlFactory = Provider.static.newsArticleHttpUrlFactory
        holder.baseUrl = urlFactory.articleBaseUrl(id.publisherId, id.contentHash)
        configureArticleMraidWebViewWrapper(holder, id.publisherId, id.contentHash, false, webViewListener, httpEventProcessor)
        // The description loads alongside the page. If it fails, runCatching leaves article and
        // shareLinkUrl null, and closing a meter overlay then requests no metered read.
        scope.launch {
            val article = runCatching { NewsArticleFragmentArticles.SwiperEntry.Article(id).articleFeedArticle() }.getOrNull()
            holder.article = article
            holder.shareLinkUrl = article?.shareLinkUrl
        }
        // The URL is set only after the wrapper is configured, and the load starts straight after
        // it.
        wrapper.setUrl(urlFactory.articleUrl(id.publisherId, id.contentHash))
        wrapper.load()
        return page
    }

    /**
     * Returns early when the frame already has a child, so repeated calls from createPage and
     * updateAds add at most one AdView. With no flight, the frame stays empty.
     */
    private fun fillSlot(page: FrameLayout, slotName: String) {
        if (page.childCount > 0) return
        val flight = adManager.nextFlightForSlot(slotName) ?: return
        val adView = AdView(activity)
        adView.configure(flight, null)
        page.addView(adView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Fills the slot pages that have no ad yet. */
    fun updateAds() {
        // Each entry is looked up again by index; getOrNull returns null for an index beyond the
        // current entries, so that frame is skipped.
        slotPages.forEach { (index, page) ->
            (articles.entries.getOrNull(index) as? NewsArticleFragmentArticles.SwiperEntry.SlotAd)?.let { fillSlot(page, it.slotName) }
        }
    }

    /**
     * Only a change of index acts. For example, going from 2 to 3 removes the overlay, calls
     * didDisappear on slot 2's ad and didAppear on slot 3's ad; an article index has no AdView, so
     * its call is skipped.
     */
    fun followCurrentPage(pages: Flow<Int>) {
        scope.launch {
            pages.collect { page ->
                if (page != currentPage) {
                    removeOverlay()
                    // A slot ad's impression runs while its page is the current one.
                    slotAdView(currentPage)?.didDisappear()
                    slotAdView(page)?.didAppear()
                }
                currentPage = page
            }
        }
    }

    /**
     * Null when the index is not a slot page, its frame is still empty, or its first child is not
     * an AdView.
     */
    private fun slotAdView(index: Int): AdView? = slotPages[index]?.getChildAt(0) as? AdView

    /**
     * Null for slot-ad pages and for destroyed pages.
     */
    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? = holders[index]?.mraidWebViewWrapper

    /** Shows the model's meter or paywall overlay over the current page, or removes the overlay. */
    fun modifyViewsIfNeededByPaywall(model: ViewModel) {
        // When the model names both files, the meter overlay wins.
        val overlayFile: AssetPackHtmlFile? = model.meterOverlayFile ?: model.paywallOverlayFile
        val holder = holders[currentPage]
        // An overlay is only shown over a live article page that is current; in any other case the
        // existing overlay is removed.
        if (overlayFile == null || holder == null) {
            removeOverlay()
            return
        }
        // An overlay already on screen is kept even if the model now names a different file; it
        // must be removed before another can be shown.
        if (paywallMeterOverlay != null) return
        // Captured for the close button, which requests metered access only for a meter overlay.
        val isMeterOverlay = model.meterOverlayFile != null
        val presenter = PurchaseFlowViewPresenter(
            Provider.static.assetPackHtmlProvider,
            overlayFile,
            holder.containerView,
            Provider.async?.paywall,
            paywallIapContext,
            articleAccessState,
            scope,
            PurchaseFlowType.PAYWALL.value,
        )
        presenter.setListener(object : PurchaseFlowViewPresenter.Listener {
            override fun onRestorePurchases() {
                paywallMeterOverlayListener?.onRestorePurchases()
            }

            override fun onStartPurchase(productIdentifier: String) {
                paywallMeterOverlayListener?.onPaywallOverlayStartPurchase(productIdentifier)
            }

            override fun onCloseViewRequest() = removeOverlay()

            override fun onCloseButtonClicked() {
                // The user closing the meter overlay reads the article on the meter.
                if (isMeterOverlay) holder.article?.let { paywallInfoProvider?.requestMeteredAccessToArticle(it) }
                removeOverlay()
            }

            // Returns false for URLs that are not purchase-flow callbacks, so the web view handles
            // them. Callback URLs return true even when there is no listener, so they are always
            // consumed.
            override fun onOpenUrl(url: String): Boolean {
                val callback = PurchaseFlowWebViewCallbacks.onCallback(url) ?: return false
                val listener = paywallMeterOverlayListener ?: return true
                // Parameters with null values are dropped, so {plan=a, code=null} becomes
                // {plan=a}.
                val params = callback.params.mapNotNull { (name, value) -> value?.let { name to it } }.toMap()
                when (callback) {
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> listener.onPaywallMeterSubscribe(params)
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> listener.onPaywallMeterSignIn(params)
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> listener.onPaywallMeterRegister(params)
                    is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> listener.onResetMeterClicked()
                }
                return true
            }
        })
        // Set first: an overlay whose page is missing closes at once, within presentView.
        paywallMeterOverlay = presenter
        presenter.presentView(null)
    }

    /**
     * Does nothing when no overlay is showing; dispose(true) runs before the field is cleared.
     */
    private fun removeOverlay() {
        paywallMeterOverlay?.dispose(true)
        paywallMeterOverlay = null
    }

    /**
     * Tears down every page as destroyPage would, plus the overlay; currentPage keeps its value.
     */
    fun invalidate() {
        removeOverlay()
        holders.values.forEach {
            it.nativeAdBridge.removeAds()
            it.mraidWebViewWrapper.dispose()
        }
        holders.clear()
        loginSubscriptions.values.forEach { it.dispose() }
        loginSubscriptions.clear()
        // The ads are disposed while slotPages is still filled, because slotAdView looks the
        // frames up there.
        slotPages.keys.forEach { slotAdView(it)?.dispose() }
        slotPages.clear()
    }
}
