/*
 * Builds the app's shared services once per process and then, each time the app comes to the
 * foreground, syncs the app config and creates or replaces the running StandaloneApp. onCreate
 * skips all setup in a ProcessPhoenix restart process, otherwise creates the lifecycle and
 * locale-aware strings, wires every dependency into Provider.static, and flags a missing SD card.
 * The foreground callback launches one job at a time that fetches the config with growing retry
 * delays, reports progress through standaloneState and decides whether to keep, create or relaunch
 * the app instance. The Cronet engine and Picasso are built lazily on the first instance and
 * reused afterwards.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.Richie
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.maggio.library.articleassets.ArticleAssetAccess
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.maggio.library.util.StringProvider
import io.sentry.android.core.performance.AppStartMetrics
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import org.chromium.net.CronetEngine

class LibraryApplication : Application(), ApplicationLifecycle.Callbacks {
    /**
     * Shared with StaticProvider and every StandaloneApp; it receives the waiting, failed, ready,
     * reset and SD-card-missing signals that drive launch.
     */
    private val standaloneState = StandaloneState()
    private val launchLogListener = AppLaunchLogForwarder()
    /**
     * Reports whether LaunchActivity is currently active, so a relaunch does not start a second
     * one.
     */
    private val launchActivityTracker = ActivityLifecycleTracker(LaunchActivity::class.java, this)

    private lateinit var applicationLifecycle: ApplicationLifecycle
    private lateinit var userProfile: UserProfile
    private lateinit var appConfigUpdater: AppConfigUpdater
    private lateinit var stringProvider: StringProvider
    private lateinit var notificationRequestHandler: NotificationRequestHandler
    /**
     * Null until the first createAppInstance; a replaced instance is invalidated before the next
     * one is built.
     */
    private var appInstance: StandaloneApp? = null
    /**
     * Set only when storage is on a missing SD card; while true, foregrounding never syncs the
     * config or builds an instance.
     */
    private var ignoreAppConfig: Boolean = false
    /**
     * Non-null while a foreground sync runs, which is what stops overlapping syncs.
     */
    private var foregroundJob: Job? = null

    override fun onCreate() {
        AppStartMetrics.onApplicationCreate(this)

        super.onCreate()
        // The restart helper's own process gets no app setup, but the start metric is still closed
        // so both metric calls stay paired.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            AppStartMetrics.onApplicationPostCreate(this)
            return
        }

        // Must exist before setUpBaseConfigurations, because ForegroundToastPoster is built from
        // it there.
        applicationLifecycle = ApplicationLifecycle(this)
        // Resolved first so the StringProvider and any default-locale change are in place before
        // other services are created.
        val preferredLocale = getAppLocale(this)
        stringProvider = StringProvider(this, preferredLocale)

        setUpBaseConfigurations(this)

        // Reads Provider.static, so this check has to come after setUpBaseConfigurations assigns
        // it.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(Provider.static.userProfile.storageLocation, this)) {
            ignoreAppConfig = true
            standaloneState.setSdCardMissing()
        }

        AppStartMetrics.onApplicationPostCreate(this)
    }

    private fun getAppLocale(context: Context): Locale? {
        // A blank value gives null here, and null means the system locale is left unchanged.
        val preferredLocaleValue = "fi-FI".ifNotNullOrBlank()
        if (preferredLocaleValue == null) {
            Log.debug { "No preferred locale found, skipping override." }
            return null
        }

        val locale = Locale.Builder().setLanguageTag(preferredLocaleValue).build()

        // Only the language part is matched, so "fi-FI" is accepted if the array holds "fi".
        val acceptedLocales = context.resources.getStringArray(R.array.m_config_accepted_locales)

        return if (!acceptedLocales.contains(locale.language)) {
            Log.warn { "Locale '$locale' not found in accepted locales, skipping override." }
            null
        } else {
            Log.debug { "Using locale: $locale" }
            // Also changes the process-wide JVM default, not just the app's string lookup.
            Locale.setDefault(locale)
            locale
        }
    }

    /**
     * Raises any delay below 2000 ms to 2000, adds 10% truncated to whole ms, and caps at 20000.
     * Starting from 2000 the waits go 2000, 2200, 2420, 2662…; from 19000 the next would be 20900,
     * so it returns 20000.
     */
    private fun makeRetryDelay(delay: Long): Long {
        val initialDelay = 2_000L
        val maxDelay = 20_000L

        val current = if (delay < initialDelay) {
            initialDelay
        } else {
            delay
        }
        val next = current + (current * 0.1).toLong()

        return if (next> maxDelay) {
            maxDelay
        } else {
            next
        }
    }

    /**
     * Builds the whole dependency graph in one pass and publishes it through Provider.static,
     * which later code such as createAppInstance reads instead of holding its own references.
     */
    private fun setUpBaseConfigurations(application: Application) {
        RxJavaUtils.setUndeliverableExceptionHandler()

        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))

        userProfile = UserProfile.newInstance(application)
        val preferences = AndroidVersionUtils.legacyPreferences(application)
        val appdataNetworking = AppdataNetworkingImpl(application)
        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        val pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        val toastPoster = ForegroundToastPoster(application, applicationLifecycle)
        notificationRequestHandler = NotificationRequestHandler(appdataNetworking, pushNotificationConfigProvider)
        val appInstallIdentifier = AppInstallIdentifier(preferences)
        val assetPackSource = AssetPackSource()

        // The ad manager is looked up on every call rather than captured, so the HTML provider
        // yields no MRAID file until an ad manager is set.
        val assetPackHtmlProvider = AssetPackHtmlProvider(assetPackSource) {
            val adManager = Provider.adManager.get()
            adManager?.let { AdsPrivateApi.getMraidFile(it) }
        }

        val assetPackProvider = AssetPackProvider(assetPackSource)
        val frontSectionChangeNotifier = FrontSectionChangeNotifier()
        val localNewsFeedIdListManager = LocalNewsFeedIdListManager(preferences)
        val urlDownloadQueue = URLDownloadQueue("Native request queue", application)
        val notificationsManager = NotificationsManager(application, userProfile, preferences, pushNotificationConfigProvider, toastPoster, notificationRequestHandler, appInstallIdentifier)
        val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
        val screenTracker = ScreenTracker()
        // The asset directory is read at call time, so a newly downloaded asset pack is seen
        // without rebuilding this object.
        val articleAssetAccess = ArticleAssetAccess { assetPackSource.assetPack?.assetsDir }
        val getMraidFile = {
            Provider.adManager.get()?.let { adManager -> AdsPrivateApi.getMraidFile(adManager) }
        }
        val localAssetUrlInterceptor = LocalAssetUrlInterceptor(articleAssetAccess, getMraidFile, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.cpuPoolExecutor, stringProvider)
        // The prefix is read from the profile on each use, so profile changes apply to later URLs.
        val newsArticleHttpUrlFactory = NewsArticleHttpUrlFactory { userProfile.urlInterceptionPrefix }

        Provider.static = StaticProvider(appInstallIdentifier, launchLogListener, appdataNetworking, assetPackHtmlProvider, assetPackProvider, frontSectionChangeNotifier, preferences, localNewsFeedIdListManager, urlDownloadQueue, notificationsManager, pushNotificationConfigProvider, remoteDataUpdateCoordinator, screenTracker, standaloneState, toastPoster, urlAsyncFactory, userProfile, localAssetUrlInterceptor, newsArticleHttpUrlFactory)

        Richie.start(application.packageName, application, userProfile.storageLocation)

        val packageName = application.packageName
        val distributionServiceEndpoint = application.getString(R.string.m_distribution_service_endpoint)
        val newssdkFetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), appdataNetworking)
        val assetPackDownloader = AssetPackDownloader(this, newssdkFetch, assetPackSource)
        appConfigUpdater = AppConfigUpdater(application, packageName, userProfile, distributionServiceEndpoint, urlAsyncFactory, assetPackDownloader)

        // When the resource disallows dark mode, the app is pinned to light mode for all
        // activities.
        if (!application.resources.getBoolean(R.bool.richie_allow_dark_mode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // Tests the debuggable bit in the manifest flags; remote WebView inspection is enabled for
        // debuggable or alpha builds.
        val isDebuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable || AlphaBuildSettings.isAlphaBuild()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Runs after Provider.static and Richie are set up, and reuses the same profile's storage
        // location.
        setUpCrashReporting(application, userProfile::storageLocation)

        IssueRenderingLifecycle.loadNativeLibraries()

        // The log level comes from an integer resource, so it can differ per build.
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.setAssertDebugMode()
    }

    private fun setUpCrashReporting(application: Application, storageOption: () -> StorageOption) {
        // The storage option is evaluated once, here, when the crash report system is set up.
        Librarian.setUpCrashReportSystem(application, storageOption())
        // Every assertion failure becomes an error report with no attached exception.
        Assertions.setAssertionCallback { Librarian.reportError("Assertion failure", null) }

        setRemoteReportingConfig()
    }

    private fun setRemoteReportingConfig() {
        // Before any config is stored this sends an empty list; it is called again after each
        // config sync so new rules take effect.
        val remoteReportingConfig = userProfile.appConfig?.remoteReporting ?: emptyList()
        Librarian.setRemoteReportingConfig(remoteReportingConfig)
    }

    /**
     * The engine is built once per process and shared; later calls return the stored one.
     */
    private suspend fun configureCronetEngine(): CronetEngine {
        if (Provider.sharedCronetEngine.isSet()) {
            return Provider.sharedCronetEngine.value()
        }

        // Creation runs on the file-system context because it sets up an on-disk cache of 1000 ×
        // 1024 × 1024 = 1,048,576,000 bytes under cacheDir/news-cache.
        val engine = withOuterScopeContext(CoroutineContexts.fs) {
            CronetFactory.create(
                this@LibraryApplication,
                false,
                CronetFactory.CacheConfig(File(cacheDir, "news-cache"), 1000 * 1024 * 1024L),
            )
        }

        Provider.sharedCronetEngine.set(engine)

        return engine
    }

    /**
     * Picasso is configured only once; later instances reuse the existing one even though they
     * pass the same engine.
     */
    private suspend fun configurePicasso(cronetEngine: CronetEngine) {
        val existingPicasso = Provider.picasso.get()

        if (existingPicasso != null) {
            return
        }

        val picasso = PicassoProvider.configure(this, cronetEngine)
        Provider.picasso.set(picasso)
    }

    private suspend fun createAppInstance(appConfigResult: AppConfigResult) {
        // The old instance is invalidated before the shared engine and Picasso are checked and the
        // new one is built.
        appInstance?.invalidate()

        val cronetEngine = configureCronetEngine()
        configurePicasso(cronetEngine)

        val app = StandaloneApp(
            application = this@LibraryApplication,
            applicationLifecycle = applicationLifecycle,
            appConfig = appConfigResult.appConfig,
            scope = MainScope(),
            userProfile = userProfile,
            notificationsManager = Provider.static.notificationsManager,
            sharedPreferences = Provider.static.globalPreferences,
            appdataNetworking = Provider.static.appdataNetworking,
            urlAsyncFactory = Provider.static.urlAsyncFactory,
            toastPoster = Provider.static.toastPoster,
            appInstallIdentifier = Provider.static.appInstallIdentifier,
            stringProvider = stringProvider,
            remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator,
            screenTracker = Provider.static.screenTracker,
            cronetEngine = cronetEngine,
            launchLogListener = launchLogListener,
            appState = standaloneState,
            assetPackProvider = Provider.static.assetPackProvider,
            sdkFactory = Richie
        )
        // The instance is stored and handed to the state before init, so callbacks fired during
        // init already see it.
        appInstance = app
        standaloneState.update(app)
        app.init()
    }

    /**
     * Loops until a config can be returned. Updated and NotUpdated return the stored config, and
     * fall through to another attempt if none is stored. Failed reuses a stored config when
     * present; otherwise it reports a 404 or a general config error and retries after
     * makeRetryDelay's growing wait, with no attempt limit.
     */
    private suspend fun updateAppConfig(): AppConfigResult {
        var result = appConfigUpdater.updateAppConfigAndAssetPack()
        var retryDelay = 2_000L
        while (true) {
            when (result) {
                is AppConfigUpdater.Result.Updated -> userProfile.appConfig?.let { appConfig ->
                    return AppConfigResult.Updated(appConfig)
                }
                is AppConfigUpdater.Result.NotUpdated -> userProfile.appConfig?.let { appConfig ->
                    return AppConfigResult.NotUpdated(appConfig)
                }
                is AppConfigUpdater.Result.Failed -> {
                    userProfile.appConfig?.let { appConfig ->
                        // Allow reusing the previous appconfig.
                        return AppConfigResult.NotUpdated(appConfig)
                    }

                    if (result.httpStatusCode == 404) {
                        standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
                    } else {
                        standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                    }
                }
            }

            Log.debug { "Waiting for $retryDelay milliseconds before trying again." }
            delay(retryDelay)
            retryDelay = makeRetryDelay(retryDelay)
            result = appConfigUpdater.updateAppConfigAndAssetPack()
        }
    }

    /**
     * Config updates are blocked while the OAuth2 login marker is held.
     */
    private fun canUpdateAppConfig(): Boolean {
        var canUpdate = false

        if (!TemporaryObjectHolder.hasValue("Oauth2LoginInProgress")) {
            canUpdate = true
        }

        return canUpdate
    }

    private suspend fun updateAppConfigAndRestartAppIfNeeded() {
        standaloneState.setWaitingForAppconfig()

        val updateResult = if (canUpdateAppConfig()) {
            Log.debug { "Updating appconfig and asset pack." }
            updateAppConfig()
        } else {
            Log.debug { "Skipping appconfig update due to something preventing it." }
            // Skipping requires a stored config; checkNotNull throws if none exists yet.
            AppConfigResult.NotUpdated(checkNotNull(userProfile.appConfig))
        }

        // The sync step is reported after either path, updated or skipped.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)

        // Deferred notification requests are sent only after a config is available.
        notificationRequestHandler.sendDeferredRequests()
        setRemoteReportingConfig()

        // A restart needs both a fresh config and the flag in that config; NotUpdated results
        // never restart.
        val enableRestartCapability = updateResult is AppConfigResult.Updated &&
            userProfile.appConfig?.enableAppconfigChangeRestart == true

        // There are three outcomes: no instance gives a first build; an instance plus the restart
        // flag gives a relaunch and rebuild; an instance without the flag is kept.
        if (appInstance == null || enableRestartCapability) {
            Log.debug { "App instance does not exist or appconfig updated. Creating new instance." }

            if (appInstance != null && enableRestartCapability) {
                Log.debug { "Appconfig updated with an existing instance. Relaunching app." }
                // The state is reset before LaunchActivity starts, so it shows the launch flow
                // rather than the old instance's state.
                standaloneState.reset()

                // Start the launch activity only if it isn't already active.
                if (!launchActivityTracker.isActive()) {
                    startLaunchActivity(this@LibraryApplication)
                }
            }

            createAppInstance(updateResult)
        } else {
            Log.debug { "Appconfig not updated. Keeping existing instance." }
            // The existing instance is kept and only marked ready again after the waiting state
            // set at sync start.
            standaloneState.onAppReadyToLaunch()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Clears Picasso's memory cache once a Picasso instance is available; nothing is created
        // just for trimming.
        Provider.picasso.single.subscribeBy(onSuccess = { picasso -> picasso.cache.clear() })
    }

    override fun onAppToBackground() {
        appInstance?.onAppToBackground()
        // Marks the state as waiting, so the next foreground shows the app waiting while the
        // config syncs again.
        standaloneState.setWaitingForAppconfig()
    }

    override fun onAppToForeground() {
        // Returns if a sync job is still running, so rapid background/foreground switches do not
        // start parallel syncs.
        foregroundJob?.run {
            Log.debug { "Foregrounding job already in progress, not starting a new one." }
            return
        }

        // Returns without syncing when onCreate found storage on a missing SD card.
        if (ignoreAppConfig) {
            Log.debug { "Ignoring appconfig updates due to error state in launch." }
            return
        }

        // The sync runs on the main scope; the instance gets its foreground callback only after
        // sync, so a newly created instance also receives it, and the job reference is cleared
        // last.
        foregroundJob = Scopes.main.launchWithOuterScope {
            updateAppConfigAndRestartAppIfNeeded()
            appInstance?.onAppToForeground()
            foregroundJob = null
        }
    }
}
