package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Helpers
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Makes (once per feed URL) the providers of the app's news feeds. Feeds are downloaded on
 * [downloadQueue] and stored under [baseDirectoryName]; a tab's feed is filtered with the tab's id.
 */
class NewsFeedProviderFactory(
    downloadQueue: URLDownloadQueue,
    val mraidFile: () -> File?,
    private val baseDirectoryName: String,
    private val transformer: FeedTransformer?,
    val feedIdToURLMapping: (String) -> String?,
    val feedIdToMergeConfig: (String) -> NewsFeedMergeConfiguration?,
    private val urlToFeedConfig: (String) -> NewsFeedClientConfiguration?,
    private val urlToFeedId: (String) -> String?,
    private val callerFactory: MergeCallerFactory,
    val splitIds: List<String>?,
    val impressionBeaconPoster: ImpressionBeaconPoster,
    val appLifecycle: ApplicationLifecycle,
    val entitlementsProvider: EntitlementsProvider?,
    val oauth2LoginManager: OAuth2LoginManager?,
    val disposeBag: CompositeDisposable,
    val scope: CoroutineScope,
    val sharedStateStorage: SharedStateStorage,
) {
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val providers = mutableMapOf<String, NewsFeedProviderImpl>()

    @Synchronized
    fun getNewsFeedProvider(
        url: String,
        mergeConfig: NewsFeedMergeConfiguration?,
        triggerRefreshOnStoreKeys: Set<String>,
    ): NewsFeedProviderImpl = providers.getOrPut(url) {
        NewsFeedProviderImpl(
            url = url,
            mergeConfig = mergeConfig,
            storageFile = File(baseDirectoryName, "feed-${Helpers.sha256Hash(url)}.json"),
            urlSingleFactory = urlSingleFactory,
            transformer = transformer,
            feedId = urlToFeedId(url),
            callerFactory = callerFactory,
        )
    }

    fun getNewsFeedProvider(configuration: NewsFeedClientConfiguration): NewsFeedProviderImpl =
        getNewsFeedProvider(
            configuration.url,
            configuration.mergeConfig,
            configuration.triggerRefreshOnStoreKeys ?: emptySet(),
        )

    /** The provider of the feed of tab [feedId] (its URL and merge), or null when it has none. */
    fun getNewsFeedProviderForFeedId(feedId: String): NewsFeedProviderImpl? =
        feedIdToURLMapping(feedId)?.let { url -> getNewsFeedProvider(url, feedIdToMergeConfig(feedId), emptySet()) }

    /** The provider of a feed URL the app config names, or null. */
    fun getNewsFeedProvider(url: String): NewsFeedProviderImpl? =
        urlToFeedConfig(url)?.let { getNewsFeedProvider(it) }
}
