/*
 * Builds the editions SDK and keeps it as a single process-wide instance. The constructor picks
 * the ad manager and networking and sets up appconfig storage plus the cover and disk-usage
 * providers, then registers itself in EditionsHolder. initialize() runs performInit, which
 * refreshes the appconfig and then, on the main coroutine context, builds the catalog provider,
 * the edition providers, presenter and manager, the reader configuration, analytics and the issue
 * downloader. The public lateinit providers exist only after that run succeeds, which also
 * completes isInitCompleted. updateFeed and the in-flight init subject both hang off that state.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.IssueDownloaderConfigProvider
import fi.selbenix.editions.internal.service.IssueDownloaderEventListener
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.model.VariantConfigurator
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope

/**
 * Create at most once per process, since the first init block throws when EditionsHolder already
 * holds an instance. A null adManager falls back to an existing AdManager instance, and a null
 * appdataNetworking falls back to the ad manager's networking or a new implementation.
 */
public class Editions @DiscouragedApi constructor(
    appId: String,
    tokenProvider: TokenProvider,
    private val analyticsListener: AnalyticsListener?,
    private val context: Context,
    adManager: AdManager?,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    appdataNetworking: AppdataNetworking? = null,
    private val bookmarksGateway: BookmarksGateway? = null,
) {

    private val appId: String = appId

    /**
     * Replaced by setConfiguration, but storageLocation below is read once from the constructor's
     * configuration, so later changes do not move storage.
     */
    private var configuration: EditionsConfiguration = configuration

    /**
     * Null when the application context is not an Application; performInit then cannot create an
     * AdManager, and the cover provider's connectivity check reports online.
     */
    private val application: Application? = context.applicationContext as? Application
    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor
    /**
     * Completed once, by the first successful init; a SingleSubject keeps its value, so later
     * subscribers in initialize and updateFeed see it at once.
     */
    private val isInitCompleted: SingleSubject<Unit> = SingleSubject.create()

    /**
     * Filled in the first init block from the argument or an existing instance, or else during
     * performInit from the appconfig's ads identifier; the manager reads it through the same
     * wrapper.
     */
    private val adManagerProvider: ProviderSingleWrapper<AdManager> = ProviderSingleWrapper()

    /**
     * Handed to the presenter and manager while still empty; it gets its value near the end of a
     * successful performInit.
     */
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader> = ProviderSingleWrapper()

    /**
     * The SDK's analytics (the host's listener and the appconfig's HTTP analytics), once init has
     * built it; the reader writes its events here too.
     */
    internal var analyticsEventWriter: AnalyticsEventWriter? = null
        private set

    /**
     * Only used from updateFeed, which waits for isInitCompleted, so it is set by then.
     */
    private lateinit var editionUpdater: EditionUpdater

    /**
     * Reading this or the other public lateinit providers before init succeeds throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var editionProvider: EditionProvider
        private set

    public lateinit var editionProductsProvider: EditionProductsProvider
        private set

    public lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set

    public lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set

    public lateinit var editionPresenter: EditionPresenter
        private set

    private val externalEventBroadcaster: EditionExternalEventBroadcaster =
        EditionExternalEventBroadcaster(context)
    private val storageLocation: StorageOption = configuration.storageLocation

    /**
     * Wraps the host's provider so updateTokenProvider can swap it; DownloadInfoProvider holds
     * this wrapper and so sees new providers without being rebuilt.
     */
    private var tokenProvider: UpdatableUiTokenProvider = UpdatableUiTokenProvider(tokenProvider)

    private lateinit var onDiskEditionsProvider: OnDiskEditionsProvider

    private val applicationLifecycleListener: ApplicationLifecycle.Callbacks =
        object : ApplicationLifecycle.Callbacks {
            override fun onAppToForeground() { }

            // Flushes queued analytics when the app leaves the foreground; before init builds the
            // writer this does nothing.
            override fun onAppToBackground() {
                analyticsEventWriter?.logPendingEvents()
            }
        }

    init {
        // Installed before any Rx work starts, so errors raised after a subscriber is gone go to
        // the shared handler.
        RxJavaUtils.setUndeliverableExceptionHandler()

        // The holder is set at the end of the second init block, so a second construction fails
        // here before touching anything.
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }

        // An explicit ad manager wins; the existing instance is used only as a fallback, with a
        // warning.
        if (adManager != null) {
            adManagerProvider.set(adManager)
        } else {
            AdsPrivateApi.adManagerInstance()?.let {
                Log.warn { "Using existing AdManager instance. You should pass the existing instance in the constructor." }
                adManagerProvider.set(it)
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so the listener declared
     * above already exists when this is built.
     */
    private val applicationLifecycle: ApplicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

    private lateinit var onDiskEditionsUpdater: OnDiskEditionsUpdater

    /**
     * This initializer must stay below the first init block, because it reads the ad manager that
     * block may have set.
     */
    private val appdataNetworking: AppdataNetworking = appdataNetworking ?: (adManagerProvider.get()
        ?.let { AdsPrivateApi.appdataNetworking(it) }) ?: AppdataNetworkingImpl(context)

    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    private val appconfigStore: AppconfigStore<EditionsConfig>

    private val appConfigUpdater: AppConfigUpdater<EditionsConfig>

    public val editionCoverProvider: EditionCoverProvider

    public val editionsDiskUsageProvider: EditionsDiskUsageProvider

    private var initSubject: SingleSubject<Boolean>? = null

    init {
        // A separate preferences file for appconfig data; this local shadows the legacy
        // preferences field.
        val preferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        appconfigStore = AppconfigStore(EditionsConfig.serializer(), sharedPreferences = preferences)
        // The same networking object serves as both the networking layer and the URL download
        // queue.
        appConfigUpdater = AppConfigUpdater(
            context = context,
            appId = appId,
            appdataNetworking = this.appdataNetworking,
            urlDownloadQueue = this.appdataNetworking,
            appconfigStore = appconfigStore,
            preferences = preferences,
            networkStateProvider = NetworkStateProvider(context),
        )

        editionCoverProvider = EditionCoverProviderImpl(
            appdataNetworking = this.appdataNetworking,
            context = context,
            isInternetConnectionAvailable = {
                (application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                    ?.let { connectivityManager -> AndroidVersionUtils.isInternetConnectionAvailable(connectivityManager) }
                    ?: true
            },
            keepInCachePolicy = object : KeepInCachePolicy {
                // A snapshot of the downloaded edition ids taken by prepare; until prepare runs,
                // keepInCache returns false for every id.
                private var downloadedEditions: Collection<UUID>? = null

                override fun keepInCache(id: UUID): Boolean {
                    return downloadedEditions?.contains(id) ?: false
                }

                // Reads the lateinit downloadedEditionsProvider, so calling prepare before init
                // succeeds throws.
                override fun prepare() {
                    downloadedEditions = this@Editions.downloadedEditionsProvider
                        .downloadedEditions()
                        .map { it.edition.id }
                }
            },
        )

        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
            context = context,
            storageLocation = storageLocation,
            mainThreadExecutor = mainThreadExecutor,
            backgroundExecutor = fsBackgroundExecutor,
        )

        // Registered last, so a constructor that throws earlier leaves the holder empty.
        EditionsHolder.instance = this
    }

    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // Concurrent callers share one init run by getting the same in-flight subject back.
        val subject = initSubject
        if (subject != null) {
            return subject
        }

        val newSubject: SingleSubject<Boolean> = SingleSubject.create()
        // The body checks the stored appconfig rather than the update's outcome, so any appconfig
        // already in the store can still drive init.
        appConfigUpdater.updateAppConfig {
            // Any exception in the launched block is reported and turned into a false result, so
            // subscribers always get an answer.
            CoroutineScope(
                CoroutineContexts.main + CoroutineExceptionHandler { _, throwable ->
                    RichieErrorReporting.addBreadcrumb("Editions init failed with an exception: $throwable")
                    RichieErrorReporting.sendErrorReport(throwable)
                    newSubject.onSuccess(false)
                }
            ).launchWithOuterScope {
                val appconfig = appconfigStore.appconfig
                if (appconfig == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    newSubject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Clears old JSON issue catalogs; the catalog is read from a SQLite database built
                // from the same URL template.
                deleteJsonCatalogs()

                // Null when the appconfig lacks the issue list template or the orgs, or when no
                // catalog directory is available; init then ends with false.
                val databaseListProvider = configureEditionsListProvider(appconfig, appdataNetworking)
                    ?: run {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                        newSubject.onSuccess(false)
                        return@launchWithOuterScope
                    }

                // The order matters: the on-disk provider needs editionProvider, and the updater,
                // products, downloaded and presenter objects all need the on-disk provider.
                editionProvider = EditionProviderImpl(databaseListProvider)
                onDiskEditionsProvider = OnDiskEditionsProvider(
                    context = context,
                    mainThreadExecutor = UiThreadExecutor,
                    fsBackgroundExecutor = ExecutorPool.fsExecutor,
                    storageLocation = storageLocation,
                    editionProvider = editionProvider,
                )

                editionUpdater = EditionUpdater(databaseListProvider, onDiskEditionsProvider)
                editionProductsProvider = EditionProductsProviderImpl(databaseListProvider)
                downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)
                editionPresenter = EditionPresenterImpl(
                    context = context,
                    editionProvider = onDiskEditionsProvider,
                    downloadedEditionsProvider = downloadedEditionsProvider,
                    issueDownloaderProvider = issueDownloaderProvider,
                )

                downloadedEditionsManager = DownloadedEditionsManagerImpl(
                    context = context,
                    downloadedEditionsProvider = downloadedEditionsProvider,
                    mainThreadExecutor = mainThreadExecutor,
                    adManagerProvider = adManagerProvider,
                    issueDownloaderProvider = issueDownloaderProvider,
                )

                // Given a callback that broadcasts a close for removed edition UUIDs; the casts
                // hold because both objects were just created as those implementations.
                onDiskEditionsUpdater = OnDiskEditionsUpdater(
                    editionListProvider = databaseListProvider,
                    onDiskEditionProvider = onDiskEditionsProvider,
                    downloadedEditionsManager = downloadedEditionsManager as DownloadedEditionsManagerImpl,
                    editionPresenter = editionPresenter as EditionPresenterImpl,
                    onEditionUuidRemoved = ::closeEditionReaderWithUuids,
                )

                (editionCoverProvider as? EditionCoverProviderImpl)?.purgeCache()
                // Refreshes the on-disk state only after every consumer above has been built.
                onDiskEditionsProvider.refresh()

                // Uses the stored ad manager if there is one. Otherwise it needs both an
                // Application and appconfig.adsIdentifier to create one and store it. For example,
                // an appconfig without adsIdentifier ends init with false here, before the reader
                // or downloader are set up.
                val adManager = adManagerProvider.get()
                    ?: (application
                        ?.let { app ->
                            appconfig.adsIdentifier
                                ?.let { richieAppId ->
                                    InternalAccessor.createAdManager(
                                        application = app,
                                        appId = richieAppId,
                                        storageLocation = storageLocation,
                                        networking = appdataNetworking,
                                    )
                                        .also { value ->
                                            adManagerProvider.set(value)

                                            // Marks the created ad manager as using slot ads.
                                            InternalAccessor.setUsesSlotAdsInternal(value)
                                        }
                                }
                                ?: run {
                                    RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                                    newSubject.onSuccess(false)
                                    return@launchWithOuterScope
                                }
                        }
                        ?: run {
                            RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                            newSubject.onSuccess(false)
                            return@launchWithOuterScope
                        })

                // A missing crosswords or reader flag in the appconfig counts as disabled.
                val epaperAdPlacementMode = appconfig.epaperAdPlacementMode.getEpaperAdPlacementMode()
                val crosswordsConfig = CrosswordsConfig(
                    crosswordsEnabledFromAppconfig = appconfig.enableCrosswords ?: false,
                    crosswordsInteractiveRemindersLimit = appconfig.crosswordsInteractiveRemindersLimit,
                )
                // Must run after the ad manager is resolved, because the reader is configured with
                // it.
                configureMaggio(
                    epaperAdPlacementMode = epaperAdPlacementMode,
                    crosswordsConfig = crosswordsConfig,
                    enableEditionsReaderFromAppconfig = appconfig.enableEditionsReader ?: false,
                    adManager = adManager,
                    bookmarksGateway = bookmarksGateway,
                )

                // Returns the appconfig captured by this init run, so later appconfig refreshes do
                // not reach the downloader.
                val issueDownloaderConfigProvider = object : IssueDownloaderConfigProvider {
                    override val config: EditionsConfig
                        get() = appconfig
                }
                // Uses the interface's defaults for every event.
                val eventListener = object : IssueDownloaderEventListener { }

                // The metadata URL comes from the appconfig, and the variants come from the
                // device's capabilities.
                val downloadInfoProvider = DownloadInfoProvider(
                    catalogUrl = appconfig.editionsIssueMetadataUrl,
                    appdataNetworking = appdataNetworking,
                    tokenProvider = tokenProvider,
                    supportedVariants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context),
                )

                // Sends events to the host listener, or to a dummy listener when there is none,
                // plus an HTTP logger when the appconfig has analytics settings; setOfNotNull
                // drops a missing logger.
                val eventWriter = AnalyticsEventWriter(
                    analyticsEventWriter = MultiEventWriter(
                        eventWriters = setOfNotNull(
                            EventSink(analyticsListener ?: DummyListener()),
                            httpEventLogger(appconfig.analyticsConfig)?.let { HttpEventLoggerWrapper(it) },
                        ),
                    ),
                    includePageviewDuration = appconfig.analyticsIncludePageviewDuration == true,
                )

                // Published here so the lifecycle flush and the reader can use it from now on.
                analyticsEventWriter = eventWriter

                // Set last among the components, so the presenter and manager only see a
                // downloader once everything it uses exists.
                issueDownloaderProvider.set(
                    value = IssueDownloader(
                        context = context,
                        storageLocation = storageLocation,
                        config = issueDownloaderConfigProvider,
                        eventListener = eventListener,
                        blockInFlightActionCallback = { _, _ -> },
                        delayOnProgressCallback = { },
                        editionsProvider = onDiskEditionsProvider,
                        downloadInfoProvider = downloadInfoProvider,
                        analyticsEventWriter = eventWriter,
                    )
                )

                // Completed before the caller's result, so updateFeed waiters are released no
                // later than the initialize completion.
                isInitCompleted.onSuccess(Unit)
                newSubject.onSuccess(true)
            }
        }

        // Cleared when a subscriber to the returned Single finishes, so after a failure a later
        // initialize call starts a new run.
        initSubject = newSubject
        return newSubject
            .doFinally { initSubject = null }
    }

    /**
     * Broadcasts on the main scope; closeEditionReader sends an empty set of UUIDs.
     */
    private fun closeEditionReaderWithUuids(uuidsOfRemovedEditions: Set<UUID>) {
        Scopes.main.launchWithOuterScope {
            externalEventBroadcaster.sendCloseEdition(uuidsOfRemovedEditions)
        }
    }

    public fun closeEditionReader() {
        closeEditionReaderWithUuids(setOf())
    }

    /**
     * Returns null if the template, the orgs or the catalog directory is missing. For example, a
     * template ending in issues.json gives a database URL ending in issues.sqlite3; replace swaps
     * every ".json" in the string.
     */
    private fun configureEditionsListProvider(
        appconfig: EditionsConfig,
        appdataNetworking: AppdataNetworking,
    ): EditionsDatabaseListProvider? {

        return appconfig.editionsIssueListUrlTemplate
            ?.let { editionsOnPlatformIssueListUrlTemplate ->
                appconfig.editionsOrgs?.let { editionsOrgs ->
                    DataStorage.catalogDatabaseDir(
                        context = context,
                        storageOption = storageLocation,
                    )
                        ?.absolutePath
                        ?.let { catalogDatabaseDirectory ->
                            EditionsDatabaseListProvider(
                                catalogDatabaseDirectory = catalogDatabaseDirectory,
                                catalogDatabaseUrl = editionsOnPlatformIssueListUrlTemplate.replace(".json", ".sqlite3"),
                                targetIssueOrgs = editionsOrgs.toList(),
                                appdataNetworking = appdataNetworking,
                            )
                        }
                }
            }
    }

    /**
     * Only the stored configuration changes; storageLocation keeps the constructor's value, hence
     * the warning when it differs.
     */
    public fun setConfiguration(configuration: EditionsConfiguration) {
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn {
                """
                Changing the storage location takes effect after restarting the host app.
                """.trimIndent()
            }
        }
        this.configuration = configuration
    }

    /**
     * Completes with true at once if an earlier init succeeded; otherwise it joins or starts
     * performInit and passes on its result.
     */
    @DiscouragedApi
    public fun initialize(completion: (isSuccess: Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            completion.invoke(true)
        } else {
            performInit().subscribeBy { isSuccess -> completion.invoke(isSuccess) }
        }
    }

    /**
     * Waits for isInitCompleted, so if init never succeeds the completion is never called.
     */
    public fun updateFeed(completion: (isSuccess: Boolean) -> Unit) {
        isInitCompleted.subscribeBy {
            editionUpdater.updateEditions { isSuccess -> completion.invoke(isSuccess) }
        }
    }

    /**
     * Swaps the provider inside the shared wrapper rather than replacing the wrapper held by
     * DownloadInfoProvider.
     */
    public fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider.tokenProvider = tokenProvider
    }

    private fun configureMaggio(
        epaperAdPlacementMode: EpaperAdPlacementMode,
        crosswordsConfig: CrosswordsConfig,
        enableEditionsReaderFromAppconfig: Boolean,
        adManager: AdManager,
        bookmarksGateway: BookmarksGateway?,
    ) {
        // The display lookup is force-unwrapped, so a null display throws here and the coroutine
        // handler turns that into a failed init.
        EditionsReader.configureInstance(adManager, AndroidVersionUtils.display(context)!!, context)
        EditionsReader.getInstance().setEditionsReaderConfiguration(
            EditionsReaderConfiguration(
                enableEditionsReader = enableEditionsReaderFromAppconfig,
                crosswordsConfig = crosswordsConfig,
                enableDynamicAdPlacementForEpaper = epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC,
            )
        )
        EditionsReader.getInstance().setBookmarksGateway(bookmarksGateway)
    }

    /**
     * Runs on the file-system context and deletes every file ending in issues.json in the issues
     * file's directory; any error is ignored so init goes on.
     */
    private suspend fun deleteJsonCatalogs() {
        withOuterScopeContext(CoroutineContexts.fs) {
            try {
                DataStorage.issuesJsonFile(context, storageLocation)?.parentFile?.listFiles()?.forEach { file ->
                    if (file.name.endsWith("issues.json")) {
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Returns null when the appconfig has no HTTP analytics settings; otherwise the logger gets
     * its own download queue and is created and starts its session before being returned.
     */
    private fun httpEventLogger(configuration: HttpAnalyticsConfiguration?): HttpEventLogger? {
        return configuration?.let { httpAnalyticsConfiguration ->
            HttpEventLogger(
                appConfiguration = httpAnalyticsConfiguration,
                urlDownloadQueue = URLDownloadQueue("Editions event logger queue", context),
                appUserAgent = UserAgent.getUserAgent(context) ?: "unknown",
                sharedStateStorage = SharedStateStorage(),
                externalValueProvider = ExternalValueProviderImpl
            ).also { logger ->
                logger.onCreate(context)
                // Starts the session before the logger is handed to the event writer, so the first
                // events belong to a session.
                logger.startSession()
            }
        }
    }
}
