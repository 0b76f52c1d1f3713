/*
 * Builds the app's service graph for one launch and afterwards reacts when the app moves between
 * foreground and background. init runs in a fixed order: it gets the push identifier, the app-set
 * identifier and an ad manager, then calls configureDependencies. That method wires entitlements,
 * privacy consent, login, analytics, news, paywall, books, editions and ads into one
 * AsyncProvider, which is published through Provider.async. init then waits for the first
 * entitlements refresh and the user token before it reports the app ready and refreshes content.
 * The configure helpers share disposeBag, scope and sharedStateStorage, and keep long-lived pieces
 * in nullable fields so that invalidate can stop them and cancel the scope.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.text.format.DateFormat
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryDelegate
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.megabytes
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.googleads.GoogleAmazonBiddingBridge
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.articleassets.ArticleAssetsManager
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateListener
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.io.File
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.seconds
import org.chromium.net.CronetEngine

/**
 * Holds the state of one launch. invalidate disposes disposeBag and cancels scope, and both are
 * read-only properties. After that, a new Rx subscription added to the bag is disposed at once and
 * coroutines on the scope no longer run, so a later launch needs a new instance.
 */
internal class StandaloneApp(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
    private val appConfig: AppConfig,
    private val scope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val sharedPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
    private val stringProvider: StringProvider,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val cronetEngine: CronetEngine,
    val launchLogListener: AppLaunchLogForwarder,
    private val appState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
    private val sdkFactory: Richie
) {
    /**
     * Created when the object is built, because init awaits its id as the very first launch step.
     */
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences, launchLogListener)

    /**
     * Checked only when the app returns to the foreground, to skip the network refreshes while
     * offline.
     */
    private val networkStateProvider = NetworkStateProvider(context = application)
    /**
     * This field and the three below start as null and are filled during configureDependencies.
     * invalidate clears them, and it stops only the offline precacher.
     */
    private var reviewPromptManager: ReviewPromptManager? = null
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    private var editionsStandalone: EditionsStandalone? = null

    /**
     * Completes at most once. init suspends on it inside the retry block, so the launch can't
     * report ready until the first entitlements update arrives, or until
     * configureEntitlementsProvider signals that no refresh will come.
     */
    private val waitForAppLaunchEntitlementsRefresh: SingleSubject<Unit> = SingleSubject.create<Unit>()

    /**
     * Passed into AsyncProvider so other code can listen for it. It fires only after the feed
     * update in onAppToForeground, not after the launch refresh.
     */
    private val newsFeedsUpdatedNotifier = NewsFeedsUpdatedNotifier()
    /**
     * Serves both the launch refresh and each later foreground refresh. Both paths pass their
     * completion work as a callback.
     */
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)
    /**
     * Every Rx subscription made during configuration is collected here, and it is also handed to
     * services such as the paywall and saved articles. Disposing it in invalidate ends all of them
     * together.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * A single instance is shared by the event loggers, the feed transformers, the feed provider
     * factory, the driver factory and AsyncProvider, so all of them read and write the same state.
     */
    private val sharedStateStorage = SharedStateStorage()

    /**
     * The news feed queue and the article asset queue are stored only so invalidate can shut them
     * down. Each configure call replaces the reference with a new queue.
     */
    private var newsFeedQueue: URLDownloadQueue? = null
    private var articleAssetQueue: URLDownloadQueue? = null
    /**
     * Kept so the consent listener registered in configureAnalytics has an owner. invalidate drops
     * the reference but doesn't remove the listener from the consent object.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null

    /**
     * Stays null until configureDependencies returns. Before that, the foreground entitlements
     * refresh and updateSavedArticles do nothing.
     */
    private var asyncProvider: AsyncProvider? = null

    /**
     * Stays false until the first onAppToForeground call. That call only sets the flag and skips
     * the session resume and the refresh that init has already started.
     */
    private var appLaunched = false

    /**
     * Suspends until every launch step is done. The ad manager step and the step that waits for
     * entitlements and then fetches the user token run under performWithRetry, so their failures
     * are retried every five seconds without limit. An exception from the push or app-set
     * identifier steps is not retried; it leaves init.
     */
    suspend fun init() {
        // Never fails: without a push token the launch goes on.
        firebaseTokenUpdateListener.ensureFirebaseId().valueOrThrow()
        // The app-set info feeds the analytics loggers, the privacy consent setup and the install
        // id in AppDebugInfoProvider.
        val appInfo = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()
        // configureAdManager returns the manager already stored in Provider.adManager when one
        // exists, so a retry or a second launch reuses it.
        val adManager = performWithRetry {
            configureAdManager()
        }
        val asyncProvider = configureDependencies(appConfig, appInfo, adManager)
        this.asyncProvider = asyncProvider
        // Published before the entitlements wait, so other code can reach the services while the
        // launch is still waiting to report ready.
        Provider.async = asyncProvider
        performWithRetry {
            // Both calls sit in one retry block, so a failure to get the token waits on the
            // subject again. By then the subject has completed, so it returns at once.
            waitForAppLaunchEntitlementsRefresh.valueOrThrow()
            setUserTokenInAnalytics(asyncProvider.appDebugInfoProvider, getUserToken())
        }

        // Reported only after entitlements and the user token are in place. INIT_APP was reported
        // earlier, at the end of configureDependencies.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
        appState.onAppReadyToLaunch()

        // The session is started before onAppLaunched writes its launch event.
        LibraryAnalytics.startSession()
        onAppLaunched()

        // Starts the feed, editions and saved-articles refreshes without waiting for them to
        // finish.
        refreshContentAfterLaunch()

        // Runs last, after the app has been reported ready and the refreshes have started.
        registerFirstLaunchIfNeeded(sharedPreferences)
    }

    /**
     * Provider.async is cleared first so that no caller picks up services during teardown. Next
     * the download queues are shut down and the precacher is stopped. Then analytics is reset and
     * the subscriptions are disposed, and the scope is cancelled last, which also stops coroutines
     * started by services that were given this scope.
     */
    suspend fun invalidate() {
        Provider.async = null
        newsFeedQueue?.shutDown()
        newsFeedQueue = null
        articleAssetQueue?.shutDown()
        articleAssetQueue = null
        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        newsOfflinePrecacher?.stop()
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null

        LibraryAnalytics.reset()
        disposeBag.dispose()
        scope.cancel()
    }

    /**
     * The background event is written before endSession, so it belongs to the session that is
     * ending. The news cache is vacuumed on every move to the background.
     */
    fun onAppToBackground() {
        LibraryAnalytics.apply {
            write(Event.create("Did Move To Background"))
            endSession()
        }

        vacuumNewsCache(sharedPreferences)
    }

    /**
     * The notification registration and the entitlements refresh run on every call, including the
     * first one after launch. The rest of the method runs only from the second call on, and the
     * network refreshes run only when a connection is available. updateSavedArticles runs on every
     * call from the second on, with or without a connection.
     */
    fun onAppToForeground() {
        notificationsManager.updateRegistration()

        // Refresh entitlements even if they haven't expired
        asyncProvider?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()

        if (!appLaunched) {
            // Most stuff has already been refreshed during initialization, return early to avoid duplicate refresh work
            appLaunched = true
            return
        }

        LibraryAnalytics.apply {
            resumeSession()
            write(Event.create("Did Move To Foreground"))
        }

        // Offline, no started/finished pair is sent and the feeds, books and editions keep their
        // current data.
        if (networkStateProvider.isInternetConnectionAvailable()) {
            // Every started call is matched by onFinishedUpdatingData in the feed update callback,
            // not after the books and editions updates.
            remoteDataUpdateCoordinator.onStartedUpdatingData()

            // Compares the current config's identifier with the one saved by configureDependencies
            // at launch, so a changed identifier can restart the app here.
            userProfile.appConfig?.let { appConfig ->
                AppUtils.restartAppIfIdentifierHasChanged(application, appConfig.forceForegroundRestartIdentifier)
            }

            newsFeedsUpdater.updateNewsFeeds {
                remoteDataUpdateCoordinator.onFinishedUpdatingData()

                // Listeners are told only after the coordinator has been told the update has
                // finished.
                newsFeedsUpdatedNotifier.feedsUpdated()
            }
            // Does nothing when the books library was never set up or was cleared in
            // configureBooks.
            BooksGateway.bookLibraryController()?.updateColorsAndFonts()
            editionsStandalone?.updateFeed()
        }
        updateSavedArticles()
    }

    /**
     * The launch event and the review-prompt launch count are recorded only when the app launched
     * into the foreground. reviewPromptManager is null when the config has no review prompt
     * settings.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    /**
     * Like the foreground refresh, but with no connection check, no restart check, no books update
     * and no newsFeedsUpdatedNotifier call.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()

        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }

        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    private fun updateSavedArticles() {
        // Returns without action when asyncProvider isn't built yet or when the config has no
        // saved-articles list. This matters because jwtObservable can emit while
        // configureDependencies is still running.
        val savedArticlesService = asyncProvider?.savedArticlesService ?: return

        savedArticlesService.update()
    }

    /**
     * Turns the callback-based token lookup into a suspend call. The coroutine resumes with the
     * first token the callback delivers and stays suspended until the callback fires.
     */
    private suspend fun getUserToken(): String {
        val adManager = Provider.adManager.value()
        return suspendCoroutine { continuation ->
            AdsPrivateApi.getUserToken(adManager) { userToken ->
                continuation.resume(userToken)
            }
        }
    }

    private fun setUserTokenInAnalytics(appDebugInfoProvider: AppDebugInfoProvider, userToken: String) {
        // The same token goes into the analytics attributes and into the debug info provider, so
        // both report the same identifier.
        LibraryAnalytics.addExternalAttributes(mapOf("RichieDeviceIdentifier" to userToken))
        appDebugInfoProvider.userToken = userToken
    }

    /**
     * Sets up the event loggers, the URL decorator, the screen ids and the analytics attributes,
     * and returns the four pieces that AsyncProvider needs. ppci may be null when no privacy
     * consent is configured; the loggers then receive a provider that returns null.
     */
    @Suppress("detekt.LongParameterList")
    private fun configureAnalytics(
        appInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        ppci: PrivacyPolicyConsentInterface?
    ): Tuple4<
        AnalyticsContextProvider,
        AnalyticsContextUpdater,
        ActivityLoggersCreator,
        PreviousScreenAnalyticsDataTracker
    > {
        // The event loggers get their own download queue. This queue is not stored in a field, so
        // invalidate does not shut it down.
        val (eventLoggers, analyticsContextProvider, analyticsContextUpdater) =
            LibraryEventLoggersCreator.createLoggers(
                context = application,
                appInfo = appInfo,
                poppyConfig = userProfile.httpAnalyticsConfiguration,
                queue = URLDownloadQueue(
                    debugName = "Event logger queue",
                    context = application
                ),
                userAgent = UserAgent.getUserAgent(application) ?: "unknown",
                ppciProvider = { ppci },
                appInstallIdentifier = appInstallIdentifier,
                sharedStateStorage = sharedStateStorage
            )

        // Must run after the loggers are created, because it needs the context provider they
        // return.
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)

        val activityLoggersCreator = LibraryEventLoggersCreator.createActivityLoggersCreator(
            poppyConfig = userProfile.httpAnalyticsConfiguration,
            ppciProvider = { ppci },
        )

        val screenIdCoordinator = ScreenIdCoordinator()
        // Each change of the current screen is forwarded to the coordinator that LibraryAnalytics
        // is configured with just below.
        screenTracker.addListener(screenIdCoordinator::currentScreenChanged)

        LibraryAnalytics.apply {
            configure(
                loggers = eventLoggers,
                analyticsSessionIdCoordinator = AnalyticsSessionIdCoordinator(),
                screenIdCoordinator = screenIdCoordinator
            )

            // Sets only the signed-in state at startup. Later changes come from the listener that
            // configureLoginStateProvider adds.
            setSignedIn(loginStateProvider.isUserLoggedIn)

            // The opt-out attribute is true only when a consent object exists and its accepted
            // keys are empty. With no consent object it is always false. For example, accepted
            // keys [] give true, and ["a"] give false.
            if (ppci != null) {
                // Stored in the field so it has an owner. Each consent change rewrites the
                // attribute from the new accepted keys.
                privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
                    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
                        LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to acceptedKeys.isEmpty()))
                    }
                }.also {
                    ppci.addListener(it)
                }
                // Opted out of CCPA while no consent keys are accepted
                addExternalAttributes(mapOf("CCPAOptOut" to ppci.acceptedKeys.isEmpty()))
            } else {
                addExternalAttributes(mapOf("CCPAOptOut" to false))
            }
        }
        // Wraps the same LibraryAnalytics object that was configured above.
        val previousScreenTracker = PreviousScreenAnalyticsDataTracker(
            analytics = LibraryAnalytics
        )

        return Tuple4(
            analyticsContextProvider,
            analyticsContextUpdater,
            activityLoggersCreator,
            previousScreenTracker
        )
    }

    /**
     * Returns null when the config has no asset feed URL, when there is no data storage directory,
     * or when the article-assets directory can't be created. The downloads go through a 100 MB
     * HTTP cache under cacheDir, which is separate from the local asset root in the data
     * directory.
     */
    private fun configureArticleAssetsManager(appConfig: AppConfig): ArticleAssetsManager? {
        val assetFeedUrl = appConfig.articleAssetFeedUrl ?: return null
        val dataDir = DataStorage.storageDir(application, userProfile.storageLocation) ?: return null
        val assetRootDir = File(dataDir, "article-assets").run {
            // Reuses an existing directory. mkdirs returns false when creation fails, which makes
            // the whole chain null.
            if (exists() || mkdirs()) this else null
        } ?: return null

        val urlAsyncFactory = UrlAsyncFactory(
            URLDownloadQueue(
                debugName = "Article asset queue",
                context = application,
                cacheConfig = CronetFactory.CacheConfig(
                    File(application.cacheDir, "article-assets"),
                    100.megabytes()
                )
            ).also {
                // Stored so that invalidate can shut the queue down.
                articleAssetQueue = it
            }
        )

        return ArticleAssetsManager(
            feedUrl = assetFeedUrl,
            localRoot = assetRootDir,
            downloadFactory = urlAsyncFactory,
            scope = scope
        ).also {
            // The refresh starts as soon as the manager is built, during configureDependencies.
            it.startRefresh()
        }
    }

    private suspend fun configureAdManager(): AdManager {
        // Returns the stored manager when there is one, so the retry loop in init and later
        // launches build at most one.
        Provider.adManager.get()?.let { return it }

        val adManager = Richie.ads()

        Provider.adManager.set(adManager)
        return adManager
    }

    /**
     * Handles three cases. An existing controller from an earlier launch only gets a new token
     * provider bound to this launch's entitlements. Without the books feature or config, Provider
     * is cleared. Otherwise a new controller is created, stored in Provider before start() is
     * called, and then started.
     */
    private suspend fun configureBooks(appConfig: AppConfig, entitlementsProvider: EntitlementsProvider?) {
        val existingBookLibraryController =
            if (Dependencies.INSTANCE.hasBooks) Provider.bookLibraryController.get() else null
        when {
            existingBookLibraryController != null -> {
                existingBookLibraryController.updateTokenProvider(BooksTokenProvider(entitlementsProvider))
            }
            !Dependencies.INSTANCE.hasBooks || !appConfig.hasBooksConfig -> {
                Provider.bookLibraryController.set(null)
            }
            else -> {
                // resourceProvider is null when booksConfig is null, and then both image and font
                // resources are passed as null.
                val resourceProvider = appConfig.booksConfig?.let { BooksResourceProvider(application, userProfile) }
                sdkFactory.books(
                    tokenProvider = BooksTokenProvider(entitlementsProvider),
                    shared = object : BookLibraryDelegate {},
                    imageResource = resourceProvider,
                    fontResource = resourceProvider
                ).also {
                    Provider.bookLibraryController.set(it)
                }.start()
            }
        }
    }

    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        paywall: NewsPaywall?
    ): AccessLevelAnalytics? {
        // With no entitlements provider there is no access-level tracking, and the debug info
        // provider receives null.
        entitlementsProvider ?: return null
        return AccessLevelAnalytics(
            entitlementsProvider = entitlementsProvider,
            newsPaywall = paywall,
            disposeBag = disposeBag
        )
    }

    /**
     * Builds the debug info from the app-set identifier and the current login state. The user
     * token is set later, in init, after the entitlements wait.
     */
    private fun configureAppInfoProvider(
        appInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        accessLevelAnalytics: AccessLevelAnalytics?
    ): AppDebugInfoProvider {
        return AppDebugInfoProvider(
            contextProvider = { application },
            userAgent = UserAgent.getUserAgent(application) ?: "unknown",
            installId = appInfo.identifier,
            userProfile = userProfile
        ).apply {
            this.accessLevelAnalytics = accessLevelAnalytics
            this.isSignedIn = loginStateProvider.isUserLoggedIn
        }
    }

    /**
     * The order of steps follows data dependencies. Entitlements come first and start the refresh
     * that init waits on. Consent is needed by login, analytics and banner ads. The login state
     * provider needs the OAuth manager or entitlements. Analytics needs the login state. The feed
     * factory needs the analytics context. News networking needs the factory, and the paywall
     * needs networking to load articles.
     */
    private suspend fun configureDependencies(
        appConfig: AppConfig,
        appInfo: AppSetInfo,
        adManager: AdManager
    ): AsyncProvider {
        // Saves the identifier that onAppToForeground later compares against userProfile.appConfig
        // to decide on a restart.
        AppUtils.saveForceForegroundRestartIdentifier(application, appConfig.forceForegroundRestartIdentifier)

        val (entitlementsProvider, tokenGateway, purchaseInfoProvider) = configureEntitlementsProvider(
            appConfig
        )
        // Built before login, analytics, banner ads and the analytics aggregator, which all take
        // it, possibly null.
        val ppci = configurePrivacyPolicyConsent(appConfig, appInfo)

        val oauth2LoginManager = setupOauth2Login(appConfig, ppci)
        val loginStateProvider = configureLoginStateProvider(oauth2LoginManager, entitlementsProvider)
        // Needs the entitlements provider for the JWT it sends with list requests.
        val savedArticlesService = configureSavedArticlesService(appConfig, entitlementsProvider)

        val (analyticsContextProvider, analyticsContextUpdater, activityLoggersCreator, previousScreenTracker) =
            configureAnalytics(appInfo, loginStateProvider, ppci)

        val (newsFeedProviderFactory, feedStylingControllerProvider) = configureNewsFeedProviderFactory(
            appConfig = appConfig,
            savedArticlesService = savedArticlesService,
            entitlementsProvider = entitlementsProvider,
            oauth2LoginManager = oauth2LoginManager,
            analyticsContextProvider = analyticsContextProvider,
            adManager = adManager
        )
        val (newsCache, newsNetworking) = configureNewsNetworking(
            appConfig = appConfig,
            analyticsContextProvider = analyticsContextProvider,
            savedArticlesService = savedArticlesService,
            newsFeedProviderFactory = newsFeedProviderFactory
        )
        val (newsPaywall, purchaseManagerFactory) = configurePaywall(appConfig, entitlementsProvider, newsNetworking)

        val bookmarksProvider = setupBookmarks()
        val bannerAdProviderRegistry = configureBannerAdProviders(appConfig, entitlementsProvider, ppci)
        val appInfoProvider = configureAppInfoProvider(
            appInfo,
            loginStateProvider,
            configureAccessLevelAnalytics(entitlementsProvider, newsPaywall)
        )
        // Returns null when there is no token gateway, which happens whenever no entitlements URL
        // is configured.
        val newsArticleAnalyticsDataAggregator = configureMraidContextInjection(tokenGateway, ppci, entitlementsProvider)

        // Besides returning the manager, this also stores it in the field that onAppLaunched
        // reads.
        val reviewPromptManager = configureReviewPromptManager(appConfig, appInfoProvider)

        val layoutSpecProvider = LayoutSpecProvider(
            appConfig = appConfig,
            assetPackProvider = assetPackProvider
        )
        // init is called here, before the provider is handed to AsyncProvider.
        layoutSpecProvider.init()

        val articleAssetsManager = configureArticleAssetsManager(appConfig)

        // The calls from here to configureGoogleAds only set global state and return nothing for
        // AsyncProvider.
        configureNotificationChannels()
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureWebViewCustomWebUserAgent(appInfoProvider)
        configureGlobalUISettings(appConfig)
        // The books and editions steps are suspend calls, so configureDependencies suspends at
        // them.
        configureEditions(appConfig, oauth2LoginManager, entitlementsProvider, bookmarksProvider)
        configureBooks(appConfig, entitlementsProvider)
        configureGoogleAds()

        // Reported before init starts waiting for entitlements, so INIT_APP always comes before
        // REFRESH_ENTITLEMENTS only when the refresh is still pending.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)

        return AsyncProvider(
            activityLoggersCreator = activityLoggersCreator,
            adViewProviderRegistry = bannerAdProviderRegistry,
            analyticsContextProvider = analyticsContextProvider,
            analyticsContextUpdater = analyticsContextUpdater,
            appDebugInfoProvider = appInfoProvider,
            articleAssetsManager = articleAssetsManager,
            bookmarksProvider = bookmarksProvider,
            layoutSpecProvider = layoutSpecProvider,
            entitlementsProvider = entitlementsProvider,
            loginStateProvider = loginStateProvider,
            newsArticleAnalyticsDataAggregator = newsArticleAnalyticsDataAggregator,
            newsFeedProviderFactory = newsFeedProviderFactory,
            newsFeedsUpdatedNotifier = newsFeedsUpdatedNotifier,
            newsNetworking = newsNetworking,
            oauth2LoginManager = oauth2LoginManager,
            paywall = newsPaywall,
            previousScreenAnalyticsDataTracker = previousScreenTracker,
            privacyPolicyConsent = ppci,
            purchaseInfoProvider = purchaseInfoProvider,
            purchaseManagerFactory = purchaseManagerFactory,
            reviewPromptManager = reviewPromptManager,
            savedArticlesService = savedArticlesService,
            settingsNewsCache = newsCache,
            sharedStateStorage = sharedStateStorage,
            appConfig = appConfig,
            feedStylingControllerProvider = feedStylingControllerProvider,
            tokenGateway = tokenGateway
        )
    }

    /**
     * Returns the feed URL of the first tab whose identifier matches. It returns null when there
     * are no tabs, no match, or no news feed config. With duplicate identifiers the first one
     * wins.
     */
    private fun feedUrl(
        tabConfigurations: Array<TabConfiguration>?,
        id: String
    ): String? {
        val clientConf = tabConfigurations?.firstOrNull { clientConf -> clientConf.identifier == id }
        return clientConf?.newsFeedConfig?.url
    }

    /**
     * Uses the same first-match lookup by identifier as feedUrl, but returns the merge config.
     */
    private fun mergeConfigFor(
        tabConfigurations: Array<TabConfiguration>?,
        id: String
    ): NewsFeedMergeConfiguration? {
        val clientConf = tabConfigurations?.firstOrNull { clientConf -> clientConf.identifier == id }
        return clientConf?.newsFeedConfig?.mergeConfig
    }

    /**
     * Looks up by URL instead of identifier. With duplicate URLs the first tab wins.
     */
    private fun clientConfigForUrl(
        tabConfigurations: Array<TabConfiguration>?,
        url: String
    ): NewsFeedClientConfiguration? {
        val clientConf = tabConfigurations?.firstOrNull { clientConf -> clientConf?.newsFeedConfig?.url == url }
        return clientConf?.newsFeedConfig
    }

    /**
     * Builds the news feed provider factory and a feed styling provider that share saved articles,
     * date formatting and sharedStateStorage. The feed id and URL lookups read the tab
     * configurations from userProfile, while configureNewsNetworking reads them from appConfig.
     */
    @Suppress("LongMethod")
    private fun configureNewsFeedProviderFactory(
        appConfig: AppConfig,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oauth2LoginManager: OAuth2LoginManager?,
        analyticsContextProvider: AnalyticsContextProvider,
        adManager: AdManager?,
    ): Pair<NewsFeedProviderFactory, FeedStylingControllerProvider> {
        // One queue, with a 100 MB HTTP cache under cacheDir/news-feeds, serves feed downloads,
        // merge downloads and impression beacons. It is also stored for invalidate.
        val queue = URLDownloadQueue(
            debugName = "news_feeds",
            context = application,
            cacheConfig = CronetFactory.CacheConfig(
                cacheDirectory = File(application.cacheDir, "news-feeds"),
                cacheSize = 100.megabytes()
            )
        ).also { newsFeedQueue = it }

        val oldNewsCacheDir = File(application.filesDir, "maggionews")
        // The old directory is deleted on every configuration, whether it exists or not.
        Helpers.deleteDirectory(oldNewsCacheDir)

        // The array is read once here. The lookup lambdas below keep this value, not the
        // userProfile property.
        val tabConfigurations = userProfile.tabConfigurations
        val newsConfig = appConfig.newsConfig

        // A transformer is made only when the filter script is non-blank. A blank or missing
        // script leaves the transformer null.
        val transformer = newsConfig
            ?.feedFilterFunctionJs
            ?.takeIf { it.isNotBlank() }
            ?.let { FeedTransformer(it, analyticsContextProvider, sharedStateStorage) }

        val newsFeedProviderFactory = NewsFeedProviderFactory(
            downloadQueue = queue,
            mraidFile = { AdsPrivateApi.getMraidFile(adManager) },
            baseDirectoryName = DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath
                ?: application.filesDir.absolutePath,
            transformer = transformer,
            feedIdToURLMapping = { id ->
                feedUrl(tabConfigurations, id)
            },
            feedIdToMergeConfig = { id ->
                mergeConfigFor(tabConfigurations, id)
            },
            urlToFeedConfig = { url ->
                clientConfigForUrl(tabConfigurations, url)
            },
            urlToFeedId = { url ->
                tabConfigurations?.firstOrNull { it.newsFeedConfig?.url == url }?.identifier
            },
            callerFactory = MergeCallerFactory(
                assetAccessSingle = assetPackProvider.assetPackObservable.take(1)
                    .singleOrError()
                    .map {
                        MergeAssetAccess.newWithAssetPack(it)
                    },
                computationScheduler = Schedulers.computation(),
                urlSingleFactory = UrlSingleFactory.make(queue)
            ),
            splitIds = appConfig.tabGroups?.mapNotNull {
                if (it.type == TabGroupConfig.Type.EDITABLE_FEED) {
                    it.name
                } else {
                    null
                }
            },
            impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(queue),
            appLifecycle = applicationLifecycle,
            entitlementsProvider = entitlementsProvider,
            oauth2LoginManager = oauth2LoginManager,
            disposeBag = disposeBag,
            scope = scope,
            sharedStateStorage = sharedStateStorage
        )

        // With no saved-articles service, the feed gets a default SavedArticles value.
        val savedArticles = savedArticlesService?.let {
            SavedArticles(
                currentArticles = savedArticlesService.articles,
                toggle = savedArticlesService::toggleArticle
            )
        } ?: SavedArticles()

        val dateFormatter = NewsArticleDateFormatter(
            DateFormatter(
                use24HourFormat = DateFormat.is24HourFormat(application.applicationContext),
                stringProvider = stringProvider
            ),
            stringProvider
        )

        val driverFactory = DriverFactory(
            dateFormatter,
            NormalClock(),
            LibraryAnalytics,
            TypefaceMetrics(),
            savedArticles,
            sharedStateStorage,
            stringProvider
        )

        val feedStylingControllerProvider = FeedStylingControllerProvider()
        // Each call of the factory creates a new controller, but all of them share this one
        // driverFactory.
        feedStylingControllerProvider.factory = { FeedStylingController(driverFactory) }

        return Pair(newsFeedProviderFactory, feedStylingControllerProvider)
    }

    /**
     * Sorting by string gives a stable order, so the list comparison at the precacher check is not
     * affected by tab order. For example, feeds ending in b and a come out a then b. A malformed
     * URL string makes the URL constructor throw, which ends the configuration.
     */
    private fun configureNewsNetworkingArticleList(appConfig: AppConfig): List<URL> {
        return appConfig.tabConfigurations
            ?.mapNotNull { it.newsFeedConfig }
            ?.map { URL(it.url) }
            ?.sortedBy { it.toString() }
            ?: emptyList()
    }

    private fun newsFeedProviderFor(
        appConfig: AppConfig,
        newsFeedProviderFactory: NewsFeedProviderFactory?,
        url: URL
    ): NewsFeedProvider? {
        // Parses each configured URL and compares it with the requested one. The result is null
        // when no tab matches or when the factory is null.
        val clientConfig = appConfig.tabConfigurations
            ?.firstOrNull { it.newsFeedConfig?.url?.let { urlString -> URL(urlString) } == url }
            ?.newsFeedConfig
            ?: return null

        return newsFeedProviderFactory?.getNewsFeedProvider(clientConfig)
    }

    /**
     * Returns a null pair when there is no feed factory or no remote article base URL. The news
     * cache is taken from Provider, or created once, before the base URL is checked, so it
     * survives later launches. The cache half of the pair is null when no cache file location
     * exists.
     */
    private fun configureNewsNetworking(
        appConfig: AppConfig,
        analyticsContextProvider: AnalyticsContextProvider,
        savedArticlesService: SavedArticlesService?,
        newsFeedProviderFactory: NewsFeedProviderFactory?
    ): Pair<SettingsNewsCache?, NewsNetworking?> {
        newsFeedProviderFactory ?: return null to null

        val newsCache = Provider.newsCache.getOrSet { createNewsCache() }

        val remoteArticleDownloadBaseUrl = appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
            ?: return null to null

        // Images are scaled to this maximum screen size with density 1 and FIT mode.
        val maxScreenSize = application.maxScreenSizeForNewsCache()

        val newsNetworking = NewsNetworking(
            cronetProvider = NewsNetworking.CronetConnectionProvider(cronetEngine),
            transformer = appConfig.newsConfig?.feedFilterFunctionJs?.let {
                FeedTransformer(it, analyticsContextProvider, sharedStateStorage)
            },
            baseURL = remoteArticleDownloadBaseUrl,
            cache = newsCache,
            imageUrlTransformation = { imageUrl ->
                ScaledImageUrlProvider.scaledImageUrl(
                    url = imageUrl,
                    size = maxScreenSize,
                    density = 1,
                    scaledImageMode = ScaledImageUrlProvider.ScaledImageMode.FIT
                )
            }
        )

        val newsCacheWithPrecacher = newsCache?.let {
            val newsFeedUrls = configureNewsNetworkingArticleList(appConfig)

            // The precacher is replaced only when the sorted URL list has changed. Because of
            // that, an unchanged list on a later launch keeps the old precacher and its old
            // networking and cache objects. The old precacher is stopped before its replacement
            // starts.
            if (newsFeedUrls != newsOfflinePrecacher?.newsFeedUrls) {
                newsOfflinePrecacher?.stop()
                newsOfflinePrecacher = NewsOfflinePrecacher(
                    context = application,
                    cache = it,
                    newsFeedUrls = newsFeedUrls,
                    networking = newsNetworking,
                    newsFeedsUpdatesObserver = NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                    bookmarkedArticleIdsLookup = { savedArticlesService?.articles?.value ?: emptySet() }
                ).also { precacher ->
                    precacher.start()
                }
            }

            // Built fresh on each configuration. Its URL list and feed provider are looked up on
            // demand from appConfig.
            val manualNewsOfflinePrecacher = ManualNewsOfflinePrecacher(
                context = application,
                cache = it,
                networking = newsNetworking,
                newsFeedProviderLookup = { url -> newsFeedProviderFor(appConfig, newsFeedProviderFactory, url) },
                urlListLookup = { configureNewsNetworkingArticleList(appConfig) }
            )

            SettingsNewsCache(
                scope = scope,
                analytics = LibraryAnalytics,
                newsCache = it,
                manualPrecacher = manualNewsOfflinePrecacher
            )
        }

        return newsCacheWithPrecacher to newsNetworking
    }

    /**
     * Returns null when there is no cache file for the storage location. Otherwise create() runs
     * before the cache is returned, so callers get an initialised database.
     */
    private fun createNewsCache(): NewsCache? {
        val cacheFile = DataStorage.newsCacheFile(application, userProfile.storageLocation) ?: return null
        return NewsCache(
            database = NewsCacheDatabase(
                NewsCacheDatabase.Location.DatabaseFile(cacheFile)
            )
        )
            .also {
                it.create()
            }
    }

    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        // Built only when saved articles are configured, and tied to disposeBag.
        savedArticlesService?.let {
            savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
                userProfile = userProfile,
                savedArticles = savedArticlesService.articles,
                disposeBag = disposeBag
            )
        }
    }

    private fun configureMraidContextInjection(
        tokenGateway: TokenGateway?,
        ppci: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?
    ): NewsArticleAnalyticsDataAggregator? {
        tokenGateway ?: return null
        return NewsArticleAnalyticsDataAggregator(
            tokenGateway = tokenGateway,
            ppci = ppci,
            entitlementsProvider = entitlementsProvider
        )
    }

    /**
     * The token refresher gets the foreground authorization identifier through Librarian each time
     * it needs one.
     */
    private fun setupBookmarks(): BookmarksProvider {
        return BookmarksSetup.configureBookmarks(
            context = application,
            userProfile = userProfile,
            authorizationTokenRefresher = AuthorizationTokenRefresher(
                networking = appdataNetworking,
                userProfile = userProfile,
                foregroundAuthorizationIdentifierSingle = {
                    Librarian.getAuthorizationIdentifier(application)
                }
            ),
            appdataNetworking = appdataNetworking
        )
    }

    private fun setupOauth2Login(
        appConfig: AppConfig,
        ppci: PrivacyPolicyConsentInterface?
    ): OAuth2LoginManager? {
        // Returns null when the config has no OAuth2 section, which makes login fall back to
        // entitlements.
        return appConfig.oauth2Config?.let {
            OAuth2LoginManager(
                context = application,
                oauth2Config = it,
                urlAsyncFactory = urlAsyncFactory,
                ppci = ppci,
                scope = scope
            )
        }
    }

    /**
     * Uses OAuth2 when both the config and the manager exist. The parenthesised expression is null
     * only in the else branch, so the ?: falls back to the entitlements-based provider in exactly
     * that case.
     */
    private fun createEditionsTokenProvider(
        oauth2Config: OAuth2Config?,
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?
    ): TokenProvider {
        return (
            if (oauth2Config != null && oauth2LoginManager != null) {
                OAuth2TokenProvider(
                    oauth2Config.editionsDownloadToken,
                    oauth2LoginManager,
                    scope
                )
            } else {
                null
            }
            ) ?: EditionsTokenProvider(entitlementsProvider)
    }

    /**
     * Handles three cases. When the feature is enabled and Provider holds no instance, one is
     * created, or this object's field is reused, and stored in both places. When Provider already
     * holds one, this launch only adopts it and swaps in a token provider bound to the current
     * login and entitlements. Otherwise Provider is cleared.
     */
    private suspend fun configureEditions(
        appConfig: AppConfig,
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
        bookmarksProvider: BookmarksProvider?
    ) {
        val editionsSdkEnabled = appConfig.isEditionsSdkEnabled
        // This check is about Provider, not the field. A relaunch therefore reuses the instance
        // from the earlier launch instead of creating a second one.
        val editionsAlreadySetup = Provider.editionsStandalone.isSet()
        val errorAssetMapping = appConfig.editionsErrorAssetMapping
        val oauth2Config = appConfig.oauth2Config

        when {
            editionsSdkEnabled && !editionsAlreadySetup -> {
                val tokenProvider = createEditionsTokenProvider(
                    oauth2Config,
                    oauth2LoginManager,
                    entitlementsProvider
                )

                val editionsStandalone = editionsStandalone ?: EditionsStandalone.create(
                    sdk = sdkFactory,
                    tokenProvider = tokenProvider,
                    applicationContext = application,
                    userProfile = userProfile,
                    downloadFailurePaywall = EditionsDownloadFailurePaywallPresenter(errorAssetMapping),
                    toastPoster = toastPoster,
                    stringProvider = stringProvider,
                    bookmarksProvider = bookmarksProvider
                )

                this.editionsStandalone = editionsStandalone

                Provider.editionsStandalone.set(editionsStandalone)
            }
            editionsAlreadySetup -> {
                // The field may become null here if Provider holds null, and then the token update
                // is skipped.
                editionsStandalone = Provider.editionsStandalone.get()
                val editions = editionsStandalone?.editions
                editions?.updateTokenProvider(
                    createEditionsTokenProvider(oauth2Config, oauth2LoginManager, entitlementsProvider)
                )
            }
            else -> {
                Provider.editionsStandalone.set(null)
            }
        }
    }

    /**
     * Returns a null pair unless both a paywall configuration and an entitlements provider exist.
     * The purchase factory also needs at least one subscription product. For example, an
     * iapProducts value with an empty subscription list gives the paywall and a null factory.
     */
    private fun configurePaywall(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
        newsNetworking: NewsNetworking?
    ): Pair<NewsPaywall?, PurchaseManagerFactory?> {
        val paywallConfiguration = appConfig.paywallConfiguration
        return if (paywallConfiguration != null && entitlementsProvider != null) {
            // Articles are loaded through configurePaywallArticle, which gives an error Single
            // when news networking is missing.
            val newsPaywall = NewsPaywall.create(
                context = application,
                config = paywallConfiguration.newsPaywallMeterConfig,
                articleFeedArticleSingle = { article ->
                    configurePaywallArticle(newsNetworking, article)
                },
                entitlementsProvider = entitlementsProvider,
                disposeBag = disposeBag
            )

            val iapProducts = paywallConfiguration.iapProducts
            val subscriptionProductsIdentifiers = iapProducts?.subscriptionProducts
                ?.map { it.identifier }
                ?.let(::ArrayList)
            val purchaseManagerFactory = if (iapProducts != null && !subscriptionProductsIdentifiers.isNullOrEmpty()) {
                PurchaseManagerFactory(
                    subscriptionProductIdentifiers = subscriptionProductsIdentifiers.toTypedArray()
                )
            } else {
                null
            }

            newsPaywall to purchaseManagerFactory
        } else {
            null to null
        }
    }

    @Suppress("detekt.LongParameterList")
    private fun configurePrivacyPolicyConsent(
        appConfig: AppConfig,
        appInfo: AppSetInfo
    ): PrivacyPolicyConsentInterface? {
        // Returns whatever createPrivacyPolicyConsent gives. A null result turns off the
        // consent-driven analytics attribute and listener.
        return createPrivacyPolicyConsent(
            config = appConfig.privacyPolicyConfiguration,
            externalCmpConfig = appConfig.externalCmpConfig,
            context = application,
            sharedPreferences = sharedPreferences,
            appSetInfo = appInfo
        )
    }

    /**
     * Runs on every configuration. It creates or updates the default channel and deletes two other
     * channel ids, so those channels no longer appear.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            applicationContext = application,
            channelId = application.getString(R.string.default_notification_channel_id),
            channelName = stringProvider.getString(R.string.ui_default_notification_channel_name),
            silentNotification = false
        )
        NotificationUtils.deleteNotificationChannel(
            applicationContext = application,
            channelId = application.getString(R.string.downloads_notification_channel_id)
        )
        NotificationUtils.deleteNotificationChannel(
            applicationContext = application,
            channelId = application.getString(R.string.old_default_notification_channel_id)
        )
    }

    private fun configureWebViewCustomWebUserAgent(appDebugInfoProvider: AppDebugInfoProvider) {
        // The host app name and version come from the debug info provider, so they match what it
        // reports.
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            context = application,
            mraidVersion = "2025060100",
            hostAppName = appDebugInfoProvider.appName,
            hostAppVersion = appDebugInfoProvider.versionNumber
        )
    }

    private fun configureGlobalUISettings(appConfig: AppConfig) {
        // Only a configured tint changes the launcher. The color is resolved for the theme active
        // at configuration time.
        appConfig.colorsConfiguration?.libraryTintColor?.let { libraryTintColor ->
            CommonIntentLauncher.configureCommonIntentLauncher(
                tintColor = libraryTintColor.colorForCurrentTheme(application)
            )
        }
    }

    private fun configureGoogleAds() {
        // Configured only when the feature flag is on and the key resource is non-blank.
        if (Dependencies.INSTANCE.hasGoogleAds) {
            val googleAmazonAdsApiKey = application.getString(R.string.richie_aps_app_id)
            if (googleAmazonAdsApiKey.isNotBlank()) {
                GoogleAmazonBiddingBridge.configure(googleAmazonAdsApiKey, application)
            }
        }
    }

    /**
     * Safe to call many times: only the first call reports the step and completes the subject, and
     * later entitlement updates return here without action.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * With no entitlements URL, the launch wait is released at once and all three results are
     * null. Otherwise it builds the provider, subscribes to its updates, analytics data and 401
     * responses, builds purchase info when in-app products are configured, and starts a refresh.
     */
    private fun configureEntitlementsProvider(
        appConfig: AppConfig,
    ): Triple<EntitlementsProvider?, TokenGateway?, PurchaseInfoProvider?> {
        val entitlementsUrl = appConfig.entitlementsUrl
        return if (entitlementsUrl != null) {
            UserProfilePurchasedProductsGateway.configure(userProfile)
            val gson = GsonProvider.defaultGson
            val tokenGateway = DistFreeTokenGateway(userProfile)
            val entitlementsProvider = EntitlementsProvider(
                entitlementsEndpoint = EntitlementsEndpoint.create(
                    url = entitlementsUrl,
                    method = appConfig.entitlementsMethod
                ),
                urlAsyncFactory = urlAsyncFactory,
                tokenGateway = tokenGateway,
                purchasedProductsGateway = UserProfilePurchasedProductsGateway,
                gson = gson,
                analyticsDataStore = EntitlementsAnalyticsDataStore(
                    context = application,
                    gson = gson
                ),
                refreshEntitlementsInBackground = {
                    !appConfig.disableEntitlementsRefreshInBackground || !applicationLifecycle.appInBackground
                },
                scope = scope
            )

            // Every update calls the completion method. Only the first one releases the launch
            // wait.
            entitlementsProvider.entitlementsUpdate.subscribeBy(
                onNext = {
                    appLaunchEntitlementsRefreshCompleted()
                }
            ).disposeIn(disposeBag)

            entitlementsProvider.analyticsDataObservable.subscribeBy(
                onNext = {
                    LibraryAnalytics.addExternalAttributes(it)
                }
            ).disposeIn(disposeBag)

            // Any 401 from the entitlements endpoint logs the user out with force, for as long as
            // the subscription lives.
            entitlementsProvider.unauthorizedResponseObservable.subscribeBy(
                onNext = {
                    LogOutInteractor().logOut(forceLogout = true)
                    Log.debug { "Force logout because entitlements update got HTTP 401" }
                }
            ).disposeIn(disposeBag)

            val iapProducts = appConfig.paywallConfiguration?.iapProducts

            // Needs both the paywall configuration and its in-app products. The gateway is the
            // same object configured above.
            val purchaseInfoProvider = if (appConfig.paywallConfiguration != null && iapProducts != null) {
                PurchaseInfoProviderImpl(
                    purchasedProductsGateway = UserProfilePurchasedProductsGateway,
                    iapProducts = iapProducts
                )
            } else {
                null
            }

            // A false result means no refresh was started. Without the call below, the launch
            // would wait on the subject until an update arrives.
            if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
                // No refresh was started, so the launch doesn't wait for one
                appLaunchEntitlementsRefreshCompleted()
            }

            Triple(entitlementsProvider, tokenGateway, purchaseInfoProvider)
        } else {
            appLaunchEntitlementsRefreshCompleted()
            Triple(null, null, null)
        }
    }

    /**
     * With an OAuth manager, login state follows its credential changes, where non-null
     * credentials mean logged in. Otherwise it follows the entitlements JWT, or stays silent when
     * there are no entitlements. Either way, a listener keeps the analytics signed-in flag in
     * step. The flows have no replay, so a value emitted before anyone collects is not delivered
     * later.
     */
    @Suppress("detekt.SpreadOperator")
    private fun configureLoginStateProvider(
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): LoginStateProvider {
        return if (oauth2LoginManager != null) {
            val loginStateFlow = MutableSharedFlow<Boolean>()
            oauth2LoginManager.credentialsDidChangeFlow
                .onEach {
                    // Emitting inside the collector runs on scope, which is cancelled by
                    // invalidate.
                    loginStateFlow.emit(it != null)
                }
                .launchIn(scope)

            LoginStateProvider(
                accessToken = oauth2LoginManager.currentAccessToken,
                loginStateFlow = loginStateFlow.asSharedFlow(),
                refreshLoginState = {
                    oauth2LoginManager.refreshLoginState()
                },
                userNameLookup = { oauth2LoginManager.userName },
                scope = scope
            )
        } else {
            val loginStateFlow = MutableSharedFlow<Boolean>()
            entitlementsProvider?.jwtObservable?.subscribeBy(onNext = {
                scope.launch {
                    loginStateFlow.emit(it.value != null)
                }
            })?.disposeIn(disposeBag)

            LoginStateProvider(
                accessToken = entitlementsProvider?.jwt,
                loginStateFlow = loginStateFlow.asSharedFlow(),
                refreshLoginState = {
                    entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
                },
                userNameLookup = { userProfile.userName },
                scope = scope
            )
        }.apply {
            addLoginStateListener(object : LoginStateListener {
                override fun onLoginStateChanged(isLoggedIn: Boolean) {
                    LibraryAnalytics.setSignedIn(isLoggedIn)
                }
            })
        }
    }

    private fun configurePaywallArticle(
        newsNetworking: NewsNetworking?,
        article: NewsArticle
    ): Single<NewsArticleFeedArticle> {
        // Fails with IllegalStateException when networking is missing or when articleFeedArticle
        // returns null. Otherwise it maps the loaded data to its article.
        return newsNetworking?.let {
            newsNetworking.articleFeedArticle(article)?.map { articleData -> articleData.article }
        } ?: return Single.error(IllegalStateException("News networking not configured"))
    }

    /**
     * Returns null when the config has no review prompt settings. Otherwise it also stores the
     * manager in the field that onAppLaunched uses.
     */
    private fun configureReviewPromptManager(
        appConfig: AppConfig,
        appDebugInfoProvider: AppDebugInfoProvider
    ): ReviewPromptManager? {
        val reviewPromptConfig = appConfig.reviewPromptConfig
            ?: return null

        return ReviewPromptManager(
            config = reviewPromptConfig,
            sharedPreferences = sharedPreferences,
            appDebugInfoProvider = appDebugInfoProvider
        ).apply {
            reviewPromptManager = this
        }
    }

    /**
     * Returns null unless the bookshelf list config exists and maps "saved-articles" to a list id.
     * Each JWT emission triggers updateSavedArticles, which does nothing until asyncProvider is
     * set.
     */
    private fun configureSavedArticlesService(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?
    ): SavedArticlesService? {
        val config = appConfig.bookshelfListConfig
            ?: return null

        val listId = config.listIds["saved-articles"]
            ?: return null

        val json = JsonSerialization.default

        entitlementsProvider?.jwtObservable?.subscribeBy(
            onNext = {
                updateSavedArticles()
            }
        )?.disposeIn(disposeBag)

        // The trailing lambda reads the current JWT each time it is called, so requests use the
        // latest token, or null without entitlements.
        val listAPI = ListAPI(
            baseUrl = config.baseUrl,
            json = json
        ) {
            entitlementsProvider?.jwt
        }
        val parser = ListAPIParser(
            json = json
        )

        val listAPIService = ListAPIService(
            listId = listId,
            writeParallelism = 10,
            networking = ListAPINetworking(
                listAPI = listAPI,
                downloadSingleFactory = UrlSingleFactory.make(appdataNetworking),
                parser = parser
            ),
            parser = parser,
            cache = ListAPICache(
                cacheRoot = File(application.cacheDir, "saved-articles-cache")
            ),
            disposeBag = disposeBag
        )

        return SavedArticlesService(
            listAPIService = listAPIService,
            toastPoster = toastPoster,
            disposeBag = disposeBag,
            stringProvider = stringProvider
        )
    }

    /**
     * Retries the block without limit, five seconds apart, until it returns. Each failure is
     * logged and reported to appState with the exception message, or with the UNKNOWN code when
     * the message is null. The delay is cancellable, so cancelling the calling coroutine during
     * the wait ends the loop.
     */
    private suspend fun <T> performWithRetry(block: suspend () -> T): T {
        while (true) {
            try {
                return block()
            } catch (e: Exception) {
                Log.error("Could not get everything required for launch, retrying ($e)")

                appState.onAppInitializationFailed(e.message ?: LaunchError.UNKNOWN.code)

                delay(5.seconds)
            }
        }
    }
}
