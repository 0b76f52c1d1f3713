package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * After every feed update, stores in the cache the articles of [newsFeedUrls] that the feeds mark
 * `offline_enabled`, and the saved (bookmarked) ones.
 */
class NewsOfflinePrecacher(
    private val context: Context,
    private val cache: NewsCache,
    val newsFeedUrls: List<URL>,
    private val networking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val bookmarkedArticleIdsLookup: () -> Set<String>,
) {
    private var executor: ExecutorService? = null

    fun start() {
        executor = Executors.newSingleThreadExecutor()
        newsFeedsUpdatesObserver.start { precache() }
        precache()
    }

    fun stop() {
        newsFeedsUpdatesObserver.stop()
        executor?.shutdownNow()
        executor = null
    }

    private fun precache() {
        val executor = executor ?: return
        val factory = Provider.async?.newsFeedProviderFactory ?: return
        val articles = newsFeedUrls.mapNotNull { factory.getNewsFeedProvider(it.toString()) }
            .flatMap { provider -> provider.feed?.articles.orEmpty() }
        val bookmarked = bookmarkedArticleIdsLookup()
        val toCache = articles.filter { it.offlineEnabled || it.publisherId in bookmarked }
            .distinctBy { it.publisherId to it.contentHash }
        executor.execute {
            toCache.forEach { article ->
                if (Thread.currentThread().isInterrupted) return@execute
                networking.cacheArticle(article)
            }
            Log.debug("News precacher stored ${toCache.size} articles")
        }
    }
}

/**
 * Stores every article of the app's feeds in the cache on request (the settings screen's
 * offline download), reporting progress; [cancel] stops it between articles.
 */
class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val cache: NewsCache,
    private val networking: NewsNetworking,
    private val newsFeedProviderLookup: (URL) -> NewsFeedProvider?,
    private val urlListLookup: () -> List<URL>,
) {
    @Volatile
    private var cancelled = false

    /** Runs on the calling thread; returns false when cancelled. */
    fun precache(progress: (Double) -> Unit): Boolean {
        cancelled = false
        val articles: List<NewsArticle> = urlListLookup()
            .mapNotNull { newsFeedProviderLookup(it)?.feed?.articles }
            .flatten()
            .distinctBy { it.publisherId to it.contentHash }
        articles.forEachIndexed { index, article ->
            if (cancelled) return false
            networking.cacheArticle(article)
            progress((index + 1).toDouble() / articles.size)
        }
        return true
    }

    fun cancel() {
        cancelled = true
    }
}
