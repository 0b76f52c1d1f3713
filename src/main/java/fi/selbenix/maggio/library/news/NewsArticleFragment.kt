/*
 * Shows a horizontally swiping reader of news articles and keeps paywall, analytics and top-bar
 * state in step with the page on screen. onCreate reads the fragment arguments, builds the article
 * sequence, a NewsPagerAdapter and a SwiperViewController, and registers for paywall state and
 * back presses. onCreateView builds the top bar, scroll indicator and paywall meter strip, then
 * attaches the controller's SwiperView. Each appearing page resolves its article in a coroutine,
 * then refreshes the top bar, paywall view model, title and page-view analytics. Paywall, sign-in
 * and register screens are PurchaseFlowViewPresenter instances over the overlay container, tracked
 * in purchaseFlowViewPresenter until closed.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueResult
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneViewModel
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.articleassets.ArticleAssetsManager
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.enableHideBarOnScroll
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine

/**
 * Implements every listener and provider interface it needs itself, so the same instance is handed
 * to the pager adapter, the swiper controller, the paywall and each purchase-flow presenter.
 */
class NewsArticleFragment : Fragment(),
    NewsPagerAdapter.WebViewListener,
    Swiper.Delegate,
    PaywallInfoProvider,
    NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener,
    NewsPaywallStateListener,
    PaywallMeterOverlay.Listener {

    // ------------------------------------------------------------- Members
    private val eventListener = PageViewAnalyticsEventWriter()

    // ------------------------------------------------------------- Internal data

    private val insetsViewModel: StandaloneViewModel by activityViewModels()

    /**
     * Assigned only in onCreate, and only after app config, the asjs script, bottom-button
     * navigation, a source publisher id and a top bar config are all present; code that reads it
     * directly, such as onPan and tabIdForArticle lookups, needs that branch to have completed.
     */
    internal lateinit var fragmentArticles: NewsArticleFragmentArticles

    /**
     * Changes as the user moves: set to Article(title) after each page's paywall model arrives and
     * to BackButton on resume, and it is what analytics report as the source.
     */
    private lateinit var navigationSource: NavigationSource
    /**
     * Keeps the source given in the arguments unchanged; only the top bar's title mode is derived
     * from it.
     */
    private lateinit var originalNavigationSource: NavigationSource
    /**
     * Last article and page for which a plain page view (no overlay, no paywall) was sent;
     * onResume compares against it to decide whether to send the page view again.
     */
    private var latestArticleForPageView: ArticleWithIndex? = null

    /**
     * Supplies the asset-pack HTML used by every purchase-flow presenter and by the paywall view
     * model provider.
     */
    private val newsPaywallHtmlProvider = Provider.static.assetPackHtmlProvider
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    private val screenTracker = Provider.static.screenTracker
    private val userProfile = Provider.static.userProfile
    /**
     * The first callback always answers true; the second forwards restore results to
     * subscriptionRestoreUiNotifier, which stays null until onCreate creates it, so earlier
     * restores are silently dropped by the safe call.
     */
    private val paywallIapContext = PaywallIapContext(
        { true },
        { descriptions, hasKitchenSinkEntitlement ->
            subscriptionRestoreUiNotifier?.notifyUserIfNeeded(
                descriptions,
                hasKitchenSinkEntitlement
            )
        },
    )
    /**
     * Created in onCreate from the purchase manager factory; null when the factory is unavailable,
     * and then restore and purchase requests do nothing.
     */
    private var purchaseManager: PurchaseManager? = null

    /**
     * Read from KEY_MODAL; forces the close button in configureCloseMode and stops the section
     * name from being used as the title.
     */
    private var modal = false

    /**
     * Cleared, not disposed, in onDestroyView, so the same bag keeps accepting new subscriptions
     * if the view is created again.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Lives from onCreate to onDestroy, longer than the view, so a recreated view reattaches the
     * same SwiperView.
     */
    private var swiperController: SwiperViewController? = null
    /**
     * Null until the first onPageDidAppear; most paywall and analytics paths return early while it
     * is null.
     */
    private var currentIndex: Int? = null
    /**
     * Starts as TAP and is changed only by onPan; reported with page views, meter consumption and
     * close events.
     */
    private var navigationGesture = Gesture.TAP
    /**
     * The three swipe flags are combined in updateSwiperEnabledFlag; this one is the inverse of
     * the KEY_SHOULD_DISABLE_SWIPER argument.
     */
    private var swiperEnabledByDefault = true
    private var swiperEnabledByWebViewEvent = true
    private var swiperEnabledByWebViewOverscroll = true
    /**
     * Pan progress from the previous onPan call, compared with the new value to tell the swipe
     * direction.
     */
    private var previousPercent = 0f
    private var sourceArticleSection: String? = null
    /**
     * Maps publisher ids to section titles for analytics and the title; built once in onCreate
     * from the source section's feed.
     */
    private var articleSectionMap: ArticleSectionMap? = null

    private var paywallViewModelProvider: ViewModelProvider? = null

    private var forcedBackTitle: String? = null
    private var isUpdatingFrontTabTrackerEnabled = true

    /**
     * Set when metered access is requested for an article and consumed once by
     * newsPaywallDidChangeAccessState; cleared on paywall state changes and when a page's paywall
     * model arrives, so a stale request never triggers a page view.
     */
    private var analyticsRequestedAccessForArticle: NewsArticleFeedArticle? = null

    // --------------------------------------------------------------- Views

    private var groupId: String? = null

    private var titleView: TextView? = null

    private var swiperView: SwiperView? = null
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var topBarContainer: FrameLayout? = null
    private var topBar: View? = null
    private var overlayContainer: ViewGroup? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null

    // ------------------------------------------------------------- Zoom and gallery support
    private var newsPagerAdapter: NewsPagerAdapter? = null

    /**
     * Fullscreen video state: the custom view added to the overlay, the web view it came from and
     * that web view's scroll position; all three are set together in onShowCustomView and reset
     * together in onHideCustomView.
     */
    private var videoViewContainer: FrameLayout? = null
    private var networkStateProvider: NetworkStateProvider? = null
    private var webViewScrollPositionBeforeFullscreen: Int? = null
    private var fullscreenWebView: WebView? = null

    /**
     * Assigned in onCreate before the early-return checks on app config, but after the checks on
     * host activity and arguments.
     */
    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration

    private lateinit var adManager: AdManager
    private var subscriptionRestoreUiNotifier: SubscriptionRestoreUiNotifier? = null
    /**
     * Copied from the display configuration in onCreateView and read by updateTitle.
     */
    private var showArticleCounter = false

    // -------------------------------------------------------
    // Paywalls
    // -------------------------------------------------------

    override fun onRestorePurchases() {
        // Does nothing when no purchase manager was created.
        purchaseManager?.restorePurchases()
    }

    /**
     * Called after the paywall grants or changes access for an article this fragment registered
     * for in requestMeteredAccessToArticle.
     */
    override fun newsPaywallDidChangeAccessState(
        newsPaywall: NewsPaywall,
        article: NewsArticleIdentification,
    ) {
        // The pending request is read and cleared before the index check, so it is consumed even
        // when no page has appeared yet.
        val requestedArticle = analyticsRequestedAccessForArticle
        analyticsRequestedAccessForArticle = null
        val index = currentIndex ?: return

        // The article lookup suspends, so the refresh and analytics run in the lifecycle scope.
        lifecycleScope.launch {
            sendAnalyticsForPaywall(article, requestedArticle, index)
        }
    }

    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        // Paywall state has changed
        // We now should reload content
        analyticsRequestedAccessForArticle = null
        // Without a shown page there is nothing to reload.
        val index = currentIndex ?: return

        lifecycleScope.launchWithOuterScope {
            val article = newsArticleAtIndex(index) ?: return@launchWithOuterScope
            val paywallViewModelProvider = this@NewsArticleFragment.paywallViewModelProvider
                ?: return@launchWithOuterScope
            // viewModel returns a nullable Single; valueResult awaits it as a Result so failures
            // are logged instead of thrown.
            val model = paywallViewModelProvider.viewModel(article) ?: return@launchWithOuterScope
            model.valueResult()
                .onSuccess { viewModel -> updatePaywall(viewModel, article) }
                .onFailure { t -> Log.error("Error getting viewModel for article $article: $t") }
        }
    }

    /**
     * Acts only when the paywall reports that the article can be opened through the metered
     * paywall; any other state leaves the meter untouched and sends nothing.
     */
    override fun requestMeteredAccessToArticle(article: NewsArticleFeedArticle) {
        val paywall = this.getPaywall() ?: return
        paywall.accessStateForArticle(article).subscribeBy(onSuccess = { state ->
            if (state is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                // Remembered so the access-state callback can send the page view for this exact
                // article once access is granted.
                analyticsRequestedAccessForArticle = article
                val articleIdentification = NewsArticleIdentification(article)
                // Registers this fragment for that article's access changes before requesting
                // access, so the resulting change reaches newsPaywallDidChangeAccessState.
                paywall.addArticleListener(this, articleIdentification)
                paywall.requestMeteredAccessToArticle(article)
                // Reports the consumption with the meter counters as read right after the request;
                // an article missing from the section map is reported with an empty section.
                onArticlePaymeterConsumed(
                    articleIdentification,
                    navigationSource,
                    navigationGesture,
                    articleSectionMap?.sectionForArticle(article.publisherId) ?: "",
                    paywall.numberOfRemainingFreeArticles,
                    paywall.numberOfUsedFreeArticles,
                    paywall.numberOfFreeArticlesForPeriod,
                    paywall.paymeterConsumedByArticle(articleIdentification),
                )
            }
        })?.disposeIn(disposeBag)
    }

    /**
     * Disposes any open flow first, because updatePaywallScreen only presents a new paywall while
     * no presenter is held.
     */
    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        getPaywall()?.debug_resetMeter()
    }

    override fun onOpenSignIn() {
        openSignIn(mapOf())
    }

    /**
     * Needs an OrientationControlActivity host and a FrameLayout custom view; otherwise the
     * request is ignored and no fullscreen state is stored.
     */
    override fun onShowCustomView(
        webView: WebView,
        view: View,
        callback: WebChromeClient.CustomViewCallback,
    ) {
        val orientationControlActivity = context as? OrientationControlActivity
            ?: return
        if (view is FrameLayout) {
            videoViewContainer = view
            fullscreenWebView = webView
            overlayContainer?.addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            // Saved so onHideCustomView can return the article to the same scroll offset.
            webViewScrollPositionBeforeFullscreen = webView.scrollY
            orientationControlActivity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            orientationControlActivity.enableFullOrientationSupport()
        }
    }

    override fun onHideCustomView(webView: WebView) {
        val orientationControlActivity = context as? OrientationControlActivity
            ?: return
        // Clears fullscreen first, then restores the scroll 300 ms later on the current looper;
        // the lambda captures the saved value, so nulling the field below does not affect it.
        orientationControlActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        webViewScrollPositionBeforeFullscreen?.let {
            AndroidVersionUtils.currentLooperHandler().postDelayed(300L) {
                webView.scrollTo(webView.scrollX, it)
            }
        }
        overlayContainer?.removeView(videoViewContainer)
        videoViewContainer = null
        webViewScrollPositionBeforeFullscreen = null
        fullscreenWebView = null
        orientationControlActivity.setDefaultOrientationSupport()
    }

    /**
     * Purchase errors from this path go to the pager adapter's meter overlay, not to a presenter.
     */
    override fun onPaywallOverlayStartPurchase(productIdentifier: String) {
        startPurchase(productIdentifier, newsPagerAdapter?.paywallMeterOverlay)
    }

    /**
     * Opens the purchase screen for the current page; requires an overlay container and a shown
     * page.
     */
    override fun onPaywallMeterSubscribe(params: Map<String, String>) {
        val overlay = overlayContainer ?: return
        val index = currentIndex ?: return
        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope
            // Access state is read once here, so the Single handed to the presenter replays this
            // snapshot, or "unknown" when the page has no article.
            val beforePurchase = articleAccess(index)
            val accessState: Single<String> = Singles.fromClosure { onSuccess, _ ->
                onSuccess(beforePurchase)
            }

            val presenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.PaywallScreen,
                overlay,
                getPaywall(),
                paywallIapContext,
                accessState,
                lifecycleScope,
                PurchaseFlowType.PURCHASE.value,
            )

            presenter.setListener(this@NewsArticleFragment)
            presenter.presentView(
                ArticleContext(NewsArticleIdentification(article), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(params),
            )
            // Held so later callbacks such as onStartPurchase and onCloseViewRequest act on this
            // presenter.
            purchaseFlowViewPresenter = presenter
        }
    }

    override fun onStartPurchase(productIdentifier: String) {
        // Purchase errors from this path go to the open presenter, which may be null.
        startPurchase(productIdentifier, purchaseFlowViewPresenter)
    }

    override fun onCloseViewRequest() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    /**
     * A presenter opened as the PAYWALL flow closes the whole article view as well. Example:
     * initialContext equals PAYWALL, so dispose receives false and closeSwiper follows; for
     * PURCHASE, SIGN_IN or REGISTER dispose receives true and the swiper stays.
     */
    override fun onCloseButtonClicked() {
        val paywallPresenter = purchaseFlowViewPresenter
        val shouldCloseArticleView = paywallPresenter?.initialContext == PurchaseFlowType.PAYWALL.value
        purchaseFlowViewPresenter?.dispose(!shouldCloseArticleView)
        purchaseFlowViewPresenter = null
        if (shouldCloseArticleView) {
            closeSwiper()
        }
    }

    override fun onPaywallMeterSignIn(params: Map<String, String>) {
        openSignIn(params)
    }

    override fun onPaywallMeterRegister(params: Map<String, String>) {
        showRegister(params)
    }

    /**
     * Same pattern as onPaywallMeterSubscribe, but with the sign-in screen, and the access state
     * is read by article rather than by index.
     */
    private fun openSignIn(params: Map<String, String>) {
        val overlay = overlayContainer ?: return
        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope
            val articleAccessState = articleAccess(article)
            val presenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.SignInScreen,
                overlay,
                getPaywall(),
                paywallIapContext,
                Single.just(articleAccessState),
                lifecycleScope,
                PurchaseFlowType.SIGN_IN.value,
            )

            presenter.setListener(this@NewsArticleFragment)
            presenter.presentView(
                ArticleContext(NewsArticleIdentification(article), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(params),
            )
            purchaseFlowViewPresenter = presenter
        }
    }

    /**
     * Same pattern as onPaywallMeterSubscribe with the register screen; the access string is
     * captured before the presenter exists.
     */
    private fun showRegister(params: Map<String, String>) {
        val overlay = overlayContainer ?: return
        val index = currentIndex ?: return
        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope
            val articleAccessState = articleAccess(index)
            val accessState: Single<String> = Singles.fromClosure { onSuccess, _ ->
                onSuccess(articleAccessState)
            }
            val presenter = PurchaseFlowViewPresenter(
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.Register,
                overlay,
                getPaywall(),
                paywallIapContext,
                accessState,
                lifecycleScope,
                PurchaseFlowType.REGISTER.value,
            )

            presenter.setListener(this@NewsArticleFragment)
            presenter.presentView(
                ArticleContext(NewsArticleIdentification(article), navigationSource),
                PurchaseFlowViewPresenter.InjectionContextDefault(params),
            )
            purchaseFlowViewPresenter = presenter
        }
    }

    /**
     * An unknown product identifier ends the call silently. The error listener is set before
     * purchasing so failures reach the screen that started the purchase.
     */
    private fun startPurchase(
        productIdentifier: String,
        errorListener: PaywallIapContext.PurchaseErrorListener?,
    ) {
        val product = paywallIapContext.productForIdentifier(productIdentifier) ?: return
        paywallIapContext.purchaseErrorListener = errorListener
        purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
    }

    /**
     * These accessors return null whenever Provider.async is null; callers treat that as a missing
     * feature, except onCreate, which forces the Cronet engine and analytics context provider with
     * !!.
     */
    private fun getPaywall(): NewsPaywall? {
        return Provider.async?.paywall
    }

    private fun getAnalyticsContextProvider(): AnalyticsContextProvider? {
        return Provider.async?.analyticsContextProvider
    }

    private fun getArticleAssetsManager(): ArticleAssetsManager? {
        return Provider.async?.articleAssetsManager
    }

    private fun getNewsNetworking(): NewsNetworking? {
        return Provider.async?.newsNetworking
    }

    private fun getNewsCronetEngine(): CronetEngine? {
        return Provider.sharedCronetEngine.get()
    }

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? {
        return Provider.async?.newsFeedProviderFactory
    }

    private fun getPurchaseManagerFactory(): PurchaseManagerFactory? {
        return Provider.async?.purchaseManagerFactory
    }

    private fun getPreviousAnalyticsDataTracker(): PreviousScreenAnalyticsDataTracker? {
        return Provider.async?.previousScreenAnalyticsDataTracker
    }

    private fun getSavedArticlesService(): SavedArticlesService? {
        return Provider.async?.savedArticlesService
    }

    // Control swiping in SwiperView

    override fun onSetSwipingEnabled(swipingEnabled: Boolean) {
        swiperEnabledByWebViewEvent = swipingEnabled
        updateSwiperEnabledFlag()
    }

    /**
     * Ignored entirely when the app config sets disableArticleSwiperOverscrollFix.
     */
    override fun onAllowHorizontalScroll(allow: Boolean) {
        if (!getDisableOverscrollFix()) {
            swiperEnabledByWebViewOverscroll = allow
            updateSwiperEnabledFlag()
        }
    }

    /**
     * Overscroll permission is a hard veto; the other two are alternatives. Example: default
     * false, web view event true, overscroll true gives enabled; overscroll false gives disabled
     * whatever the others are. Before swiperController exists the call does nothing.
     */
    private fun updateSwiperEnabledFlag() {
        swiperController?.setSwipeEnabled(
            (swiperEnabledByDefault || swiperEnabledByWebViewEvent) && swiperEnabledByWebViewOverscroll
        )
    }

    /**
     * Null before the first page appears or when the entry cannot be resolved to a feed article.
     */
    suspend fun currentArticle(): NewsArticleFeedArticle? {
        val index = currentIndex ?: return null
        return newsArticleAtIndex(index)
    }

    /**
     * Non-suspending variant used for sharing; a slot-ad entry gives null.
     */
    private fun currentArticleId(): NewsArticleIdentification? {
        val index = currentIndex ?: return null
        return newsArticleIdentificationAtIndex(index)
    }

    private fun getDisableOverscrollFix(): Boolean =
        userProfile.appConfig?.disableArticleSwiperOverscrollFix == true

    /**
     * The URL falls back to the system opener when no universal link opener is set, when the
     * opener returns null or NOT_HANDLED, or when its callback reports failure.
     */
    override fun onLinkClicked(url: String, publisherId: String, contentHash: String?) {
        val context = context ?: return
        val view = view ?: return
        onLinkClickedFromArticle(url, publisherId, contentHash)

        lifecycleScope.launchWithOuterScope {
            val universalLinkOpener = Provider.universalLinkOpener.value
            if (universalLinkOpener == null) {
                CommonIntentLauncher.openUrl(url, context)
                return@launchWithOuterScope
            }
            // The loading indicator stays visible until the opener's completion callback hides it.
            view.findViewById<View?>(R.id.loadContentFromLinkIndicator)?.visibility = View.VISIBLE
            val action = universalLinkOpener.tryToOpenUniversalLink(
                url,
                NavigationSource.Article(currentArticle()?.title),
                NewsArticleIdentification(
                    publisherId = publisherId,
                    contentHash = contentHash,
                ),
            ) { success ->
                if (!success) {
                    CommonIntentLauncher.openUrl(url, context)
                }
                view.findViewById<View?>(R.id.loadContentFromLinkIndicator)?.visibility = View.GONE
            }
            if (action == null) {
                CommonIntentLauncher.openUrl(url, context)
            } else if (action == SelectionItemAction.NOT_HANDLED) {
                CommonIntentLauncher.openUrl(url, context)
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // -------------------------------- Fragment implementation ---------------------------------------
    // ------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Everything the fragment needs is derived from its arguments here; a host that is not an
        // Activity or missing arguments leave the lateinit fields unset.
        super.onCreate(savedInstanceState)
        val context = context as? Activity ?: return
        val arguments = arguments ?: return

        networkStateProvider = NetworkStateProvider(context)

        forcedBackTitle = arguments.getString(KEY_FORCED_BACK_TITLE)

        // Throws when no ad manager has been provided.
        adManager = Provider.adManager.get()!!

        // Android 13 and later use the typed getParcelable; older versions use the deprecated
        // untyped call plus a cast, so a missing or wrongly typed value throws
        // IllegalStateException on both paths.
        val configuration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(
                KEY_NEWS_DISPLAY_CONFIGURATION,
                NewsArticlesDisplayConfiguration::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_NEWS_DISPLAY_CONFIGURATION) as? NewsArticlesDisplayConfiguration
        } ?: throw IllegalStateException("articlesDisplayConfiguration is null")
        newsArticlesDisplayConfiguration = configuration

        val appConfig = userProfile.appConfig
        val articlesLinkIdExtractorJs = appConfig?.newsConfig?.asjs
            ?.takeIf { it.isNotEmpty() }
        val appUsesBottomNavigation = appConfig?.navigationMode == NavigationMode.WITH_BUTTONS
        // The navigation source argument is required; a missing one fails here with a
        // NullPointerException.
        originalNavigationSource = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_NAVIGATION_SOURCE) as? NavigationSource
        })!!
        navigationSource = originalNavigationSource

        val content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_CONTENT, ArticleSwiperContent::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_CONTENT) as? ArticleSwiperContent
        } ?: throw IllegalStateException("no content")

        this.sourceArticleSection = content.sectionTitle
        // Built from the content's section title, so only articles from that section's feed get a
        // section name.
        articleSectionMap = createArticleSectionMapForAnalytics(
            appConfig = appConfig,
            sourceSection = content.sectionTitle,
        )

        val paywall = getPaywall()
        // Built even when the paywall is null; the provider receives that null.
        paywallViewModelProvider = ViewModelProvider(
            paywall,
            newsPaywallHtmlProvider,
            resources,
        )


        subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(resources)

        val sourceArticlePublisherId = arguments.getString(KEY_SOURCE_ARTICLE_PUBLISHER_ID)
        val topBarConfiguration = userProfile.appConfig?.topBarConfig
        // The argument disables swiping by default; the inverse is kept as the default flag.
        swiperEnabledByDefault = !arguments.getBoolean(KEY_SHOULD_DISABLE_SWIPER)

        // Without all of these no swiper is created: fragmentArticles, the adapter and the
        // controller stay unset, and the back-press callback and paywall state listener below are
        // never registered.
        if (appConfig == null || articlesLinkIdExtractorJs == null || !appUsesBottomNavigation || sourceArticlePublisherId == null || topBarConfiguration == null) {
            Log.warn("No ASJS or top bar config found, couldn't create news swiper")
            return
        }
        val sourceArticleContentHash = arguments.getString(KEY_SOURCE_ARTICLE_CONTENT_HASH)
        val sourceFeedUrl = arguments.getString(KEY_SOURCE_FEED_URL)

        // A negative index means the caller did not know the feed position. Example: index -1 and
        // the source article at position 3 gives 3; if no entry matches both publisher id and
        // content hash, indexOfFirst returns -1.
        var sourceItemIndex = arguments.getInt(KEY_SOURCE_ARTICLE_FEED_INDEX)
        if (sourceItemIndex < 0) {
            sourceItemIndex = content.articles.indexOfFirst { item ->
                item.publisherId == sourceArticlePublisherId && item.contentHash == sourceArticleContentHash
            }
            Log.warn("Presenting article with unknown original index, falling back on index based on article id: $sourceItemIndex")
        }

        // The article sequence runs the asjs script through the JavaScript runtime wrapper,
        // starting from the source article and feed; the final flag passes whether swiping is
        // disabled by default.
        val fragmentArticles = NewsArticleFragmentArticlesSwiper2(
            NewsArticleSequenceJavaScriptSource(
                articlesLinkIdExtractorJs,
                appConfig,
                JavaScriptRuntimeWrapper(
                    appConfig,
                    getNewsCronetEngine()!!,
                ),
                navigationSource,
                sourceArticlePublisherId,
                sourceArticleContentHash,
                sourceFeedUrl,
                content.contentFilePath,
                sourceItemIndex,
                getAnalyticsContextProvider()!!.analyticsContext(),
                lifecycleScope,
                swiperEnabledByDefault.not(),
            ),
            NewsArticleIdentification(
                publisherId = sourceArticlePublisherId,
                contentHash = sourceArticleContentHash,
            ),
            lifecycleScope,
        )
        this.fragmentArticles = fragmentArticles

        // Resolves the current article when run and yields "unknown" when no page is shown.
        val articleAccessState: Single<String> = coroutineSingle(
            lifecycleScope,
        ) {
            val article = currentArticle() ?: return@coroutineSingle "unknown"
            articleAccess(article)
        }

        // The fragment is passed as paywall listener and info provider only when a paywall exists;
        // otherwise the adapter receives null for both.
        val paywallListener = this.takeIf { getPaywall() != null }
        val paywallInfoProvider = this.takeIf { getPaywall() != null }
        val adapter = NewsPagerAdapter(
            context,
            this,
            paywallIapContext,
            fragmentArticles,
            adManager,
            newsArticlesDisplayConfiguration.allowWebViewUserZoom,
            newsArticlesDisplayConfiguration.ignoreSystemTextSize,
            articleAccessState,
            paywallListener,
            paywallInfoProvider,
            lifecycleScope,
        )
        newsPagerAdapter = adapter

        swiperController = SwiperViewController(
            context,
            adapter,
            this,
        ).also {
            // Applied here because earlier updates had no controller to act on.
            updateSwiperEnabledFlag()
            // Translates each article-sequence event into the matching controller event; after
            // entries are added the adapter's ads are refreshed as well.
            fragmentArticles.setSendEvent { event ->
                it.handleEvent(
                    when (event) {
                        is NewsArticleFragmentArticles.Event.StateUpdated -> SwiperViewController.Event.StateUpdated
                        is NewsArticleFragmentArticles.Event.EntriesAdded -> SwiperViewController.Event.EntriesAdded(event.indexes)
                        is NewsArticleFragmentArticles.Event.EntryRemoved -> SwiperViewController.Event.EntryRemoved(event.index)
                    },
                )
                if (event is NewsArticleFragmentArticles.Event.EntriesAdded) {
                    adapter.updateAds()
                }
            }
            // Lets the adapter follow the controller's current page.
            adapter.followCurrentPage(it.currentPageFlow)
        }

        groupId = arguments.getString(KEY_GROUP_ID)
        frontTabTracker = FrontTabTrackers.get(groupId)
        val paywallState = getPaywall()
        paywallState?.addStateListener(this)

        // Null when the factory is missing, which turns purchases and restores into no-ops.
        purchaseManager = getPurchaseManagerFactory()?.create(context, paywallIapContext)

        modal = arguments.getBoolean(KEY_MODAL, false)
        isUpdatingFrontTabTrackerEnabled = arguments.getBoolean(KEY_UPDATE_FRONT_TAB, true)

        // Registered with this fragment as lifecycle owner, so it is removed when the fragment is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A fullscreen video is closed first
                val webView = fullscreenWebView
                if (webView != null) {
                    onHideCustomView(webView)
                    return
                }
                // The callback disables itself before re-dispatching, so the activity's back
                // handling reaches the next handler instead of this one again.
                isEnabled = false
                updateFrontTabTracker()
                @Suppress("DEPRECATION")
                activity?.onBackPressed()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Builds the screen chrome; the swiper itself is attached only when onCreate created a
        // controller.
        val view = inflater.inflate(R.layout.m_news_swiper, container, false)
        val swiperContainer = view.findViewById<FrameLayout>(R.id.m_articles_swiperview_container)!!
        toolbarScrollIndicator = view.findViewById(R.id.m_articles_toolbar_scrollindicator)
        topBarContainer = view.findViewById(R.id.m_top_bar_container)
        val appBarLayout: AppBarLayout? = view.findViewById(R.id.appbar)
        overlayContainer = view.findViewById(R.id.m_overlay_container)
        val appConfig = userProfile.appConfig
        val appUsesBottomNavigation = appConfig?.navigationMode == NavigationMode.WITH_BUTTONS
        val topBarConfiguration = appConfig?.topBarConfig
        val articlesLinkIdExtractorJs = appConfig?.newsConfig?.asjs
            ?.takeIf { it.isNotEmpty() }

        // Any missing piece of the button-navigation setup falls back to the plain article top
        // bar; otherwise the tab bar is used and the scroll indicator is hidden.
        if (!appUsesBottomNavigation || articlesLinkIdExtractorJs == null || topBarConfiguration == null) {
            val topBarContent = layoutInflater.inflate(
                R.layout.m_articles_top_bar_content,
                topBarContainer,
                false,
            )
            topBarContainer?.addView(topBarContent)
        } else {
            val tabBarContent = layoutInflater.inflate(
                R.layout.m_buttons_tabbar_content,
                topBarContainer,
                false,
            ).also { it.id = R.id.m_tabbar_content }
            topBarContainer?.addView(tabBarContent)
            topBar = tabBarContent

            // Starts with no buttons and an unbookmarked state; updateTopBarWithArticle replaces
            // this once a page's article is known.
            configureTopBar(
                config = topBarConfiguration,
                view = view,
                buttonLabels = emptyList(),
                bookmarkState = mapOf("Bookmark" to false),
                buttonActions = emptyMap(),
            )

            toolbarScrollIndicator?.isVisible = false
        }
        // Hiding on scroll is enabled only for ShrinkAndHideControlsOnScroll.
        val shouldHideBarOnScroll = appConfig?.newsConfig?.articleViewTopBarScrollBehavior ==
            ArticleViewTopBarScrollBehavior.ShrinkAndHideControlsOnScroll
        enableHideBarOnScroll(topBarContainer, shouldHideBarOnScroll)
        val articleContentContainer = view.findViewById<ViewGroup>(R.id.article_content_container)!!
        // The content container gets ConfigurableScrollingViewBehavior when its parent is a
        // CoordinatorLayout; otherwise params is null and assigned as such.
        val params = (articleContentContainer.layoutParams as? CoordinatorLayout.LayoutParams)
        params?.behavior = ConfigurableScrollingViewBehavior(articleContentContainer.context)
        articleContentContainer.layoutParams = params

        // The meter strip exists only when a paywall is available; scroll flags 0 keep it pinned
        // in the app bar, and it starts hidden until updateMeterStrip has text.
        if (getPaywall() != null) {
            paywallMeterStripView = PaywallMeterStripView(
                context,
                newsArticlesDisplayConfiguration
                    .paymeterBackgroundColor
                    .colorForCurrentTheme(getContext()),
                newsArticlesDisplayConfiguration
                    .paymeterTextColor
                    .colorForCurrentTheme(getContext()),
            ).apply {
                // Opens the subscribe flow right away, then reads the access state before logging
                // the tap analytics.
                setOnGetAccessClickListener {
                    onPaywallMeterSubscribe(emptyMap())
                    lifecycleScope.launchWithOuterScope {
                        val article = currentArticle() ?: return@launchWithOuterScope
                        articleAccess(article)
                        onPaymeterGetAccessTapped(NewsArticleIdentification(article))
                    }
                }
            }.apply {
                layoutParams = AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    scrollFlags = 0
                }
                isVisible = false
                appBarLayout?.addView(this)
            }
        }

        // Set from the page count known at view creation.
        toolbarScrollIndicator?.numSteps = newsPagerAdapter?.pageCount ?: 0
        titleView = topBarContainer?.findViewById(R.id.m_articles_top_scroll_bar_title)
        titleView?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserForegroundColor.colorForCurrentTheme(getContext()))
        val scrollIndicator = toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator)
        val scrollindicatorBackground =
            toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator_background)
        showArticleCounter = newsArticlesDisplayConfiguration.showArticleCounter
        scrollIndicator?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(getContext()))
        scrollindicatorBackground?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserDividerColor.colorForCurrentTheme(getContext()))

        // Attach view to container
        val swiperView = swiperController?.swiperView ?: return view
        this.swiperView = swiperView
        swiperView.layoutParams =
            LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        /**
         * ------ Args for closing swiper -------
         */
        configureCloseMode(newsArticlesDisplayConfiguration)

        val shareArticleButton: ImageButton? = topBarContainer?.findViewById(R.id.m_articles_top_scroll_bar_share_article_button)
        shareArticleButton?.setOnClickListener {
            shareCurrentArticle()
        }
        shareArticleButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(getContext()))
        this.shareArticleButton = shareArticleButton

        // The start page is selected only after the SwiperView is in the hierarchy.
        swiperContainer.addView(swiperView)
        setStartPosition(swiperView)
        // Collected in the view lifecycle scope, so collection stops when the view is destroyed.
        insetsViewModel.insets.onEach { insets ->
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        return view
    }

    /**
     * Title mode always comes from the original navigation source. Each call adds another
     * miniplayer subscription to disposeBag, released only when the view is destroyed.
     */
    private fun updateTopBar(config: TopBarConfig, view: View, buttonLabels: List<String>, bookmarkState: Map<String, Boolean>, buttonActions: Map<String, () -> Unit>) {
        val titleMode = originalNavigationSource.titleModeFromNavigationSource(config.titleConfig)
        val topBarBindings = view.setupTopBarInView(
            config,
            buttonLabels,
            titleMode,
            bookmarkState,
            buttonActions,
        ) { closeSwiper() }
        topBarBindings.manageMiniplayer().disposeIn(disposeBag)
    }

    /**
     * Every change in the saved-articles set redraws the top bar for the current page, keeping the
     * bookmark state current.
     */
    private fun configureTopBar(config: TopBarConfig, view: View, buttonLabels: List<String>, bookmarkState: Map<String, Boolean>, buttonActions: Map<String, () -> Unit>) {
        updateTopBar(config, view, buttonLabels, bookmarkState, buttonActions)

        getSavedArticlesService()?.articles?.subscribe {
            updateTopBarWithCurrentArticle()
        }?.disposeIn(disposeBag)
    }

    /**
     * Share is offered only when the article has a share link and sharing is configured, Bookmark
     * only when the saved-articles service and bookmark config exist; the action map always holds
     * both entries.
     */
    private fun updateTopBarWithArticle(article: NewsArticleFeedArticle) {
        val context = context ?: return
        val topBarConfig = userProfile.appConfig?.topBarConfig ?: return
        val view = view ?: return
        val buttonActions = mapOf<String, () -> Unit>(
            "Share" to { shareWithArticleFeedArticle(article, context) },
            "Bookmark" to { getSavedArticlesService()?.toggleArticle(article.publisherId) },
        )
        val buttonLabels = ArrayList<String>()
        if (article.shareLinkUrl != null && topBarConfig.shareArticleConfig != null) {
            buttonLabels.add("Share")
        }
        if (getSavedArticlesService() != null && topBarConfig.bookmarkConfig != null) {
            buttonLabels.add("Bookmark")
        }
        // Treated as not bookmarked when the service or its current value is missing.
        val isBookmarked = getSavedArticlesService()?.articles?.value?.contains(article.publisherId) ?: false
        updateTopBar(topBarConfig, view, buttonLabels, mapOf("Bookmark" to isBookmarked), buttonActions)
    }

    /**
     * Resolution errors are logged and leave the top bar unchanged.
     */
    private fun updateTopBarWithCurrentArticle() {
        lifecycleScope.launch {
            val index = currentIndex ?: return@launch
            val article = try {
                newsArticleAtIndex(index)
            } catch (t: Throwable) {
                Log.error("Error fetching article at page $index: $t")
                return@launch
            }
            if (article == null) return@launch
            updateTopBarWithArticle(article)
        }
    }

    private var shareArticleButton: ImageButton? = null

    /**
     * Both buttons start hidden; exactly one is then shown. The local topBarContainer shadows the
     * field and refers to the inner LinearLayout.
     */
    private fun configureCloseMode(configuration: NewsArticlesDisplayConfiguration) {
        val topBarLayout = topBarContainer
        val topBarContainer: LinearLayout? =
            topBarLayout?.findViewById(R.id.m_articles_top_bar_container)

        val closeButton: Button? = topBarLayout?.findViewById(R.id.m_articles_top_scroll_bar_close_button)
        closeButton?.visibility = View.GONE
        val backButton: ImageButton? = topBarLayout?.findViewById(R.id.m_articles_top_scroll_bar_back_button)
        backButton?.visibility = View.GONE
        val topBarTitle: TextView? = topBarLayout?.findViewById(R.id.m_articles_top_scroll_bar_title)
        when {
            // Modal presentation always uses the close button, whatever the configured close mode.
            configuration.articleCloseMode == ArticleCloseMode.CLOSE_BUTTON || modal -> {
                closeButton?.visibility = View.VISIBLE
                closeButton?.setOnClickListener { closeSwiper() }
                closeButton?.text = getString(R.string.ui_close_button)
                closeButton?.setTextColor(configuration.articleBrowserTintColor.colorForCurrentTheme(getContext()))
                // The title is positioned next of the close button
                topBarTitle?.setPadding(
                    resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_title_left_padding),
                    0,
                    0,
                    0,
                )
            }

            else -> {
                // In back mode the back button and the title both close the swiper.
                backButton?.visibility = View.VISIBLE
                backButton?.setColorFilter(configuration.articleBrowserTintColor.colorForCurrentTheme(getContext()))
                topBarTitle?.setTextColor(configuration.articleBrowserTintColor.colorForCurrentTheme(getContext()))
                backButton?.setOnClickListener { closeSwiper() }
                topBarTitle?.setOnClickListener { closeSwiper() }

                val horizontalPadding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
                topBarContainer?.setPadding(horizontalPadding, 0, horizontalPadding, 0)
            }
        }
    }

    /**
     * The article identification is read inside the coroutine; a slot-ad page has none and nothing
     * is shared.
     */
    private fun shareCurrentArticle() {
        val context = getContext() ?: return
        lifecycleScope.launchWithOuterScope {
            val articleIdentification = currentArticleId() ?: return@launchWithOuterScope
            share(articleIdentification, context)
        }
    }

    /**
     * Only view references are released; the controller and adapter survive until onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposeBag.clear()
        swiperView?.removeFromParent()
        swiperView = null
        toolbarScrollIndicator = null
        topBarContainer = null
        titleView = null
        shareArticleButton = null
        paywallMeterStripView = null
        overlayContainer = null
    }

    /**
     * Stops listening to the paywall and releases purchases, the adapter and the controller.
     */
    override fun onDestroy() {
        getPaywall()?.removeStateListener(this)
        eventListener.onClose()
        purchaseManager?.dispose()
        newsPagerAdapter?.invalidate()
        swiperController = null
        this.newsPagerAdapter = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Also runs before onDestroy, so onClose is reached on both pause and destroy.
        eventListener.onClose()
    }

    private var frontTabTracker: FrontTabTracker? = null

    /**
     * Disabled through KEY_UPDATE_FRONT_TAB; otherwise the front tab follows the tab of the
     * article shown when leaving.
     */
    private fun updateFrontTabTracker() {
        if (!isUpdatingFrontTabTrackerEnabled) return

        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope
            fragmentArticles.tabIdForArticle(article)?.let {
                frontTabTracker?.frontTabChangedToTab(it)
            }
        }
    }

    class DynamicFeedContent(val feedProvider: NewsFeedProviderImpl)

    /**
     * onPageDidAppear() is called when the article page for [pageNumber] appears.
     */
    override fun onPageDidAppear(pageNumber: Int) {
        /**
         * The index is stored first so every helper below sees the new page.
         */
        currentIndex = pageNumber
        screenTracker.currentScreenChanged("ArticlePageSwipe")

        toolbarScrollIndicator?.setCurrentStep(pageNumber)
        getArticleAssetsManager()?.startRefresh()

        /**
         * The article lookup suspends, so the rest of the page work runs in a coroutine after this
         * method returns.
         */
        lifecycleScope.launch {
            onPageDidAppearDoAsync(pageNumber)
        }

        /**
         * Ad web views are told about appear and disappear per page index.
         */
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(pageNumber)?.didAppear()
        updateShareButtonVisibility()
    }

    override fun onPageDidDisappear(pageNumber: Int) {
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(pageNumber)?.didDisappear()
    }

    /**
     * onPageDidAppearDoAsync() does the job for onPageDidAppear() asynchronously
     */
    private suspend fun onPageDidAppearDoAsync(
        pageNumber: Int,
    ) {
        // Errors are logged and end the page update without touching paywall or analytics.
        val article = try {
            newsArticleAtIndex(pageNumber)
        } catch(t: Throwable) {
            Log.error("Error fetching article at page $pageNumber: $t")
            return
        }
        if (article == null) return

        updateTopBarWithArticle(article)
        val analyticsArticle = NewsArticleIdentification(article)
        // A page with no meter overlay, paywall overlay or paywall gets a plain page view and is
        // remembered for onResume; otherwise only the overlay event is written. navigationSource
        // is changed after sending, so this page view still reports how the user arrived.
        paywallViewModelProvider?.viewModel(article)?.subscribeBy(onSuccess = { model ->
            updatePaywall(model, article)
            val hasOverlay = model.meterOverlayFile != null || model.paywallOverlayFile != null
            val hasPaywall = model.paywallFile != null
            if (!hasOverlay && !hasPaywall) {
                latestArticleForPageView = ArticleWithIndex(article, pageNumber)
                analyticsSendOnNavigatedToPage(article)
            } else {
                eventListener.onNavigatedToPageWithOverlay(analyticsArticle)
            }
            getPreviousAnalyticsDataTracker()?.userDidNavigateToScreenWithAnalyticsData(article.analyticsData)
            navigationSource = NavigationSource.Article(article.title)
            analyticsRequestedAccessForArticle = null
        })?.disposeIn(disposeBag)
        // The title is updated without waiting for the paywall view model.
        updateTitle(pageNumber, analyticsArticle)
    }

    private fun updatePaywall(model: ViewModel, article: NewsArticleFeedArticle) {
        // When the meter is configured to consume on appear, access is requested for every page
        // that appears.
        if (getPaywall()?.meter?.meterConfig?.autoConsumeMeteredAccessOnArticleAppear == true) {
            requestMeteredAccessToArticle(article)
        }
        updatePaywallScreen(model.paywallFile, article)
        updateMeterStrip(model.meterStripText, model.meterStripGetAccessText)
        newsPagerAdapter?.modifyViewsIfNeededByPaywall(model)
    }

    /**
     * A null text hides the strip.
     */
    private fun updateMeterStrip(meterStripText: String?, meterStripGetAccessText: String?) {
        if (meterStripText != null) {
            paywallMeterStripView?.isVisible = true
            paywallMeterStripView?.setText(meterStripText)
            paywallMeterStripView?.setGetAccessText(meterStripGetAccessText)
        } else {
            paywallMeterStripView?.isVisible = false
        }
    }

    /**
     * A paywall is presented only when none is already held; the access Single uses the passed
     * article, the context uses the article current when the coroutine runs.
     */
    private fun updatePaywallScreen(paywallType: AssetPackHtmlFile?, article: NewsArticleFeedArticle) {
        val overlayContainer = this.overlayContainer
        if (
            // Overlay has not been presented before.
            overlayContainer != null &&
            this.purchaseFlowViewPresenter == null &&
            paywallType != null
        ) {
            lifecycleScope.launchWithOuterScope {
                val currentArticle = currentArticle() ?: return@launchWithOuterScope
                val presenter = PurchaseFlowViewPresenter(
                    newsPaywallHtmlProvider,
                    paywallType,
                    overlayContainer,
                    getPaywall(),
                    paywallIapContext,
                    articleAccessSingle(article),
                    lifecycleScope,
                    PurchaseFlowType.PAYWALL.value,
                )
                presenter.setListener(this@NewsArticleFragment)
                presenter.presentView(
                    ArticleContext(NewsArticleIdentification(currentArticle), navigationSource),
                )
                purchaseFlowViewPresenter = presenter
            }
        }
    }

    /**
     * Precedence is counter, forced title, section name, then empty. Example: counter on, page
     * index 2 of 10 gives "3 / 10"; with a single page the counter is skipped and the next rule
     * applies.
     */
    @SuppressLint("SetTextI18n")
    private fun updateTitle(pageNumber: Int, articleIdentification: NewsArticleIdentification) {
        val section = articleSectionMap?.sectionForArticle(articleIdentification.publisherId)
            ?: getString(R.string.ui_default_news_section_title)
        val pages = newsPagerAdapter?.pageCount ?: 0
        if (showArticleCounter && pages > 1) {
            titleView?.text = "${pageNumber + 1} / $pages"
        } else if (forcedBackTitle != null) {
            titleView?.text = forcedBackTitle
        } else if (newsArticlesDisplayConfiguration.articleCloseMode == ArticleCloseMode.SECTION_NAME && !modal) {
            titleView?.text = section
        } else {
            titleView?.text = ""
        }
    }

    override fun onPan(
        percent: Float,
        fromIndex: Int,
        toIndex: Int,
    ) {
        // Rising progress counts as a left swipe, falling as a right swipe; zero progress leaves
        // the gesture unchanged but still resets the stored value.
        if (percent > 0f) {
            navigationGesture = if (previousPercent < percent) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }
        previousPercent = percent

        val beforeSlotAdWithIndex: Boolean
        val afterSlotAdWithIndex: Boolean

        // rightPercent always equals percent.
        val leftPercent = 1f - percent
        val rightPercent = 1f - leftPercent
        // Both indexes valid: an ad on the from page, or on the to page unless leaving the last
        // page, moves the bars. An index of -1 means panning off an end.
        if (fromIndex > -1 && toIndex > -1) {
            val entries = fragmentArticles.entries
            beforeSlotAdWithIndex = entries[fromIndex].isSlotAd
            afterSlotAdWithIndex = fromIndex != (newsPagerAdapter?.pageCount ?: 0) - 1 &&
                entries[toIndex].isSlotAd
        } else {
            beforeSlotAdWithIndex = fromIndex == -1 && toIndex != 0
            afterSlotAdWithIndex = toIndex == -1 && fromIndex != (newsPagerAdapter?.pageCount ?: 0) - 1
        }
        val resetPosition = !beforeSlotAdWithIndex && !afterSlotAdWithIndex

        val totalNavigationBarHeight = (topBarContainer?.height ?: 0) +
            (toolbarScrollIndicator?.height ?: 0) +
            (paywallMeterStripView?.height ?: 0)

        // Example: bars 200 px tall, percent 0.25 moving from an article to an ad gives y = -50;
        // moving away from an ad gives y = -150.
        if (beforeSlotAdWithIndex) {
            topBarContainer?.y = -(totalNavigationBarHeight * leftPercent)
        }
        if (afterSlotAdWithIndex) {
            topBarContainer?.y = -(totalNavigationBarHeight * rightPercent)
        }
        if (resetPosition) {
            topBarContainer?.y = 0f
        }
        // The scroll indicator and visible meter strip are restacked below the top bar so all
        // three move together.
        topBarContainer?.let { container ->
            toolbarScrollIndicator?.y = container.y + container.height
        }
        toolbarScrollIndicator?.let { indicator ->
            if (paywallMeterStripView?.isVisible == true) {
                paywallMeterStripView?.y = indicator.y + indicator.height
            }
        }

        toolbarScrollIndicator?.setScrollIndicatorProgress(percent, fromIndex, toIndex)
    }

    // ------------------------------------------------------------------------------------------------
    // -------------------------------- Fullscreen mode and gallery support-- ---------------------------
    // ------------------------------------------------------------------------------------------------

    override fun photoGalleryUrlIntercepted(
        url: String,
        articlePublisherId: String,
        articleContentHash: String?,
    ): Boolean {
        // Returns true only when the article is fetched and the URL belongs to one of its
        // galleries; openGallery may still return without showing anything.
        return getNewsNetworking()
            ?.fetchArticle(articlePublisherId, articleContentHash)
            ?.article
            ?.let { article ->
                val articleIdentification = NewsArticleIdentification(
                    publisherId = articlePublisherId,
                    contentHash = articleContentHash,
                )

                photoGalleryFromUrl(url, article, articleIdentification)
                    ?.let { photos ->
                        val photoIndex = photos.indexOfFirst { it.matchesUrl(url, articleIdentification) }
                        openGallery(photos, photoIndex, article)
                        return true
                    }
            }
            ?: return false
    }

    private fun openGallery(photos: List<NewsPhoto>, photoIndex: Int, article: NewsArticleFeedArticle) {
        // Offline, only photos with a local name remain; an empty result shows nothing.
        val photos: List<NewsPhoto> = if (networkStateProvider?.isInternetConnectionAvailable() == true) {
            photos
        } else {
            photos.filter { it.localName != null }
        }

        if (photos.isEmpty()) return

        // The article must be part of this swiper's sequence.
        fragmentArticles.articleIndex { it.publisherId == article.publisherId }
            ?: return

        // A URL that matched no photo gives -1 and starts at the first photo.
        val photoIndex = maxOf(0, photoIndex)

        val section = articleSectionMap?.sectionForArticle(article.publisherId) ?: ""
        val overlay = PhotoGalleryFragment.newInstance(
            ArrayList(photos),
            photoIndex,
            article,
            section,
            "article",
        )

        // Shown as an overlay by the last registered fragment presenter.
        Provider.fragmentPresenter.last { it?.presentFragmentAsOverlay(overlay, "photo_gallery") }
    }

    /**
     * Close analytics and the front-tab update run in a coroutine, while screen tracking and the
     * pop happen immediately.
     */
    private fun closeSwiper() {
        lifecycleScope.launchWithOuterScope {
            val article = currentArticle() ?: return@launchWithOuterScope
            val currentSection = articleSectionMap?.sectionForArticle(article.publisherId) ?: ""
            val articleIdentification = NewsArticleIdentification(article)

            onArticlesViewClosed(
                articleIdentification,
                navigationSource,
                navigationGesture,
                currentSection,
                getPaywall()?.numberOfRemainingFreeArticles ?: 0,
                getPaywall()?.numberOfUsedFreeArticles ?: 0,
                getPaywall()?.numberOfFreeArticlesForPeriod ?: 0,
                getPaywall()?.paymeterConsumedByArticle(articleIdentification) ?: false,
            )

            updateFrontTabTracker()
        }
        screenTracker.currentScreenChanged("CloseArticleSwiper")
        getPreviousAnalyticsDataTracker()?.userDidNavigateToScreenWithAnalyticsData(
            getPreviousAnalyticsDataTracker()?.currentSectionFrontAnalyticsData,
        )
        Provider.fragmentPresenter.last { it?.popFragment() }
    }

    /**
     * Any failure, including a bad index, is logged and treated as no article.
     */
    private suspend fun newsArticleAtIndex(index: Int): NewsArticleFeedArticle? {
        return try {
            fragmentArticles.entries[index].articleFeedArticle()
        } catch (t: Throwable) {
            Log.warn("Error getting article feed article: $t")
            null
        }
    }

    /**
     * Slot-ad entries carry no article identification.
     */
    private fun newsArticleIdentificationAtIndex(index: Int): NewsArticleIdentification? =
        when (val entry = fragmentArticles.entries[index]) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> entry.article
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
        }

    /**
     * Without a paywall every access state is "unknown", as in both articleAccess variants.
     */
    private fun articleAccessSingle(article: NewsArticleFeedArticle): Single<String> =
        getPaywall()?.accessHtmlContextStateForArticle(article) ?: Single.just("unknown")

    private suspend fun articleAccess(index: Int): String {
        val article = newsArticleAtIndex(index) ?: return "unknown"
        return articleAccess(article)
    }

    private suspend fun articleAccess(article: NewsArticleFeedArticle): String =
        getPaywall()?.accessHtmlContextStateForArticle(article)?.valueResult()?.getOrNull() ?: "unknown"

    /**
     * Sections missing from the map are reported as empty, counters as 0 and consumption as false
     * when there is no paywall.
     */
    private fun analyticsSendOnNavigatedToPage(article: NewsArticleFeedArticle) {
        eventListener.onNavigatedToPage(
            NewsArticleIdentification(article),
            navigationSource,
            navigationGesture,
            articleSectionMap?.sectionForArticle(article.publisherId) ?: "",
            getPaywall()?.numberOfRemainingFreeArticles ?: 0,
            getPaywall()?.numberOfUsedFreeArticles ?: 0,
            getPaywall()?.numberOfFreeArticlesForPeriod ?: 0,
            getPaywall()?.paymeterConsumedByArticle(NewsArticleIdentification(article))
                ?: false,
        )
    }

    /**
     * Repeats the page view with BackButton as source only when the shown page is the one that
     * last got a plain page view, such as returning from a link or gallery.
     */
    override fun onResume() {
        super.onResume()
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val article = currentArticle()
            val index = currentIndex
            if (article == null || index == null || latestArticleForPageView != ArticleWithIndex(article, index))
                return@launchWithOuterScope

            navigationSource = NavigationSource.BackButton
            analyticsSendOnNavigatedToPage(article)
        }
    }

    /**
     * Places the swiper on the source article; nothing happens when it is not in the sequence.
     */
    private fun setStartPosition(swiperView: SwiperView) {
        val arguments = arguments ?: return
        val sourceArticlePublisherId = arguments.getString(KEY_SOURCE_ARTICLE_PUBLISHER_ID) ?: return
        val sourceArticleContentHash = arguments.getString(KEY_SOURCE_ARTICLE_CONTENT_HASH)
        fragmentArticles.articleIndex(
            NewsArticleIdentification(
                publisherId = sourceArticlePublisherId,
                contentHash = sourceArticleContentHash,
            )
        )?.also {
            toolbarScrollIndicator?.setCurrentStep(it)
            swiperView.setCurrentPageIndex(it, false)
        }
    }

    /**
     * Refreshes the paywall for the shown page, then sends the page view only when the access
     * change concerns the requested article and that article is still on screen.
     */
    private suspend fun sendAnalyticsForPaywall(identification: NewsArticleIdentification, requestedArticle: NewsArticleFeedArticle?, index: Int) {
        val article = newsArticleAtIndex(index) ?: return
        val viewModelProvider = paywallViewModelProvider ?: return
        val deferredViewModel = viewModelProvider.viewModel(article) ?: return
        deferredViewModel.valueResult()
            .onSuccess { viewModel -> updatePaywall(viewModel, article) }
            .onFailure { t -> Log.error("Error getting view model for article $article: $t") }
        if (requestedArticle != null && NewsArticleIdentification(requestedArticle) == identification && article == requestedArticle) {
            analyticsSendOnNavigatedToPage(requestedArticle)
        }
    }

    /**
     * Hidden when the current article has no share link or an empty one.
     */
    private fun updateShareButtonVisibility() {
        lifecycleScope.launchWithOuterScope {
            val currentArticle = currentArticle() ?: return@launchWithOuterScope
            shareArticleButton?.isVisible =
                currentArticle.shareLinkUrl?.isNotEmpty() ?: false
        }
    }

    /**
     * Returns the first gallery containing a photo that matches the URL, or null.
     */
    private fun photoGalleryFromUrl(url: String, article: NewsArticleFeedArticle, articleIdentification: NewsArticleIdentification): List<NewsPhoto>? {
        return article.photoGalleries?.run {
            firstOrNull { photos ->
                photos.any { photo -> photo.matchesUrl(url, articleIdentification) }
            }
        }
    }

    /**
     * Only the tab named like the source section is read. Example: tab "Sport" with article A in
     * section "Football" and B with no section gives {"Football":{A}, "Sport":{B}}; missing
     * config, tabs or factory give an empty map.
     */
    private fun createArticleSectionMapForAnalytics(appConfig: AppConfig?, sourceSection: String?): ArticleSectionMap {
        if (appConfig == null) return ArticleSectionMap.empty()

        val tabConfigurations = appConfig.tabConfigurations
            ?: return ArticleSectionMap.empty()

        val newsFeedProviderFactory = getNewsFeedProviderFactory()
        if (newsFeedProviderFactory == null) {
            return ArticleSectionMap.empty()
        }

        val articlesBySection = mutableMapOf<String, Set<String>>()
        tabConfigurations.forEach { tab ->
            if (tab.name != sourceSection) return@forEach
            val newsFeedConfig = tab.newsFeedConfig ?: return@forEach
            val url = newsFeedConfig.url ?: return@forEach
            val feed = newsFeedProviderFactory.getNewsFeedProvider(
                url,
                newsFeedConfig.mergeConfig,
                newsFeedConfig.triggerRefreshOnStoreKeys ?: emptySet(),
            )
            feed.feed?.articles?.forEach { article ->
                val sectionTitle = article.sectionTitle ?: tab.name.orEmpty()
                val previousArticles = articlesBySection[sectionTitle] ?: emptySet()
                articlesBySection[sectionTitle] = previousArticles + setOf(article.publisherId)
            }
        }
        return ArticleSectionMap(articlesBySection)
    }

    /**
     * Page plus article, compared with data-class equality in onResume; hashCode combines both the
     * same way.
     */
    data class ArticleWithIndex(
        val article: NewsArticleFeedArticle,
        val index: Int,
    ) {
        override fun hashCode(): Int {
            return 31 * article.hashCode() + index.hashCode()
        }
    }


    /**
     * Argument keys read in onCreate, onCreateView and setStartPosition.
     */
    companion object {
        const val KEY_CONTENT = "content"
        const val KEY_FORCED_BACK_TITLE = "forced_back_title"
        const val KEY_GROUP_ID = "group_id"
        const val KEY_MODAL = "modal"
        const val KEY_NAVIGATION_SOURCE = "navigation_source"
        const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        const val KEY_SHOULD_DISABLE_SWIPER = "should_disable_swiper"
        const val KEY_SOURCE_ARTICLE_CONTENT_HASH = "source_article_content_hash"
        const val KEY_SOURCE_ARTICLE_FEED_INDEX = "source_article_feed_index"
        const val KEY_SOURCE_ARTICLE_PUBLISHER_ID = "source_article_publisher_id"
        const val KEY_SOURCE_FEED_URL = "source_feed_url"
        const val KEY_UNIVERSAL_LINK_PARSER_JS = "articles_link_id_extractor_js"
        const val KEY_UPDATE_FRONT_TAB = "update_front_tab"
    }
}
