package fi.selbenix

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryDelegate
import fi.selbenix.booklibraryui.FontResourceProvider
import fi.selbenix.booklibraryui.ImageResourceProvider
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The entry to the SDKs the app uses: started once with the app's id, application and storage
 * location, it gives the app's AdManager and creates Editions and the book library.
 */
object Richie {
    private lateinit var appId: String
    private lateinit var application: Application
    private lateinit var storageOption: StorageOption
    private lateinit var appdataNetworking: AppdataNetworking
    private var adManager: AdManager? = null

    fun start(appId: String, application: Application, storageOption: StorageOption) {
        this.appId = appId
        this.application = application
        this.storageOption = storageOption
        appdataNetworking = AppdataNetworkingImpl(application)
    }

    /**
     * The app's AdManager, created on the first call with its slot ads started, as Editions does
     * with the AdManager it creates.
     */
    @Synchronized
    fun ads(): AdManager = adManager
        ?: InternalAccessor.createAdManager(application, appId, storageOption, appdataNetworking).also {
            adManager = it
            InternalAccessor.setUsesSlotAdsInternal(it)
        }

    /**
     * Editions with the app's AdManager, once it has initialized; throws when initialization
     * fails.
     */
    suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway? = null,
    ): Editions {
        val editions = Editions(appId, tokenProvider, analyticsListener, application, ads(), configuration, appdataNetworking, bookmarksGateway)
        val initialized = suspendCancellableCoroutine { continuation -> editions.initialize { continuation.resume(it) } }
        check(initialized) { "Editions failed to initialize" }
        return editions
    }

    /**
     * The book library of the app, which reads its books feed once started.
     */
    fun books(
        tokenProvider: TokenProvider,
        shared: BookLibraryDelegate,
        imageResource: ImageResourceProvider?,
        fontResource: FontResourceProvider?,
    ): BookLibraryController = BookLibraryController.create(application, appId, tokenProvider, shared, imageResource, fontResource)
}
