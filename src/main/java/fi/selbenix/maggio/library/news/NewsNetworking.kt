package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.chromium.net.CronetEngine
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

/**
 * Fetches single articles from the remote article server: `<baseURL><publisher id>/[<content
 * hash>/]` holds `article.json` (the [NewsArticleFeedArticle]), `article.html` and the article's
 * assets. What is fetched is kept in the [cache], which answers when the server can't; an article
 * with a content hash never changes, so its cached copy is used first.
 */
class NewsNetworking(
    private val cronetProvider: CronetConnectionProvider,
    private val transformer: FeedTransformer?,
    private val baseURL: String,
    private val cache: NewsCache?,
    private val imageUrlTransformation: (String) -> String,
) {
    class CronetConnectionProvider(private val engine: CronetEngine) {
        fun open(url: URL): HttpURLConnection = engine.openConnection(url) as HttpURLConnection
    }

    private class Fetched(val mimeType: String?, val bytes: ByteArray)

    private class HttpStatusException(val statusCode: Int) : IOException("HTTP $statusCode")

    private val gson = Gson()
    private val articleCache = ArticleCache()

    fun articleBaseUrl(publisherId: String, contentHash: String?): String = buildString {
        append(baseURL)
        if (!baseURL.endsWith("/")) append("/")
        append(URLEncoder.encode(publisherId, "UTF-8")).append("/")
        contentHash?.let { append(URLEncoder.encode(it, "UTF-8")).append("/") }
    }

    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> =
        Single.fromCallable {
            fetchArticle(publisherId, contentHash)
                ?: throw IOException("Article $publisherId/$contentHash is not available")
        }.subscribeOn(Schedulers.io())

    fun articleFeedArticle(article: NewsArticle): Single<NewsNetworkingArticleData>? =
        articleFeedArticle(article.publisherId, article.contentHash)

    /** The article's description, from memory, the server or the cache; null when none has it. */
    fun fetchArticle(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        val key = ArticleCache.CacheKey(publisherId, contentHash ?: "")
        synchronized(articleCache) { articleCache.article(key) }?.let { return it.article }

        val fetched = try {
            fetch(articleBaseUrl(publisherId, contentHash) + "article.json", contentHash != null)
        } catch (e: IOException) {
            Log.warn("Could not fetch article $publisherId/$contentHash: $e")
            return null
        }
        val data = try {
            NewsNetworkingArticleData(parseArticle(String(fetched.bytes, Charsets.UTF_8), publisherId))
        } catch (e: Exception) {
            Log.warn("Could not read article $publisherId/$contentHash: $e")
            return null
        }
        synchronized(articleCache) {
            articleCache.store(key, ArticleCache.CachedArticle(System.currentTimeMillis(), data))
            articleCache.limitSize(MEMORY_CACHE_SIZE)
        }
        return data
    }

    suspend fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult =
        withContext(Dispatchers.IO) {
            result(articleBaseUrl(publisherId, contentHash) + "article.html", contentHash != null, "text/html")
        }

    suspend fun fetchArticleAsset(publisherId: String, contentHash: String?, path: String): NewsNetworkingResult =
        withContext(Dispatchers.IO) {
            result(articleBaseUrl(publisherId, contentHash) + path, contentHash != null, null)
        }

    /**
     * Stores the article's description, HTML, assets and photos (at the size [imageUrlTransformation]
     * gives) in the cache. Returns false when the description or the HTML could not be had.
     */
    fun cacheArticle(article: NewsArticle): Boolean {
        cache ?: return false
        val base = articleBaseUrl(article.publisherId, article.contentHash)
        return try {
            fetch(base + "article.json", false)
            fetch(base + "article.html", false)
            article.assets?.forEach { asset ->
                asset.localName?.let { name -> ignoreFailure { fetch(base + name, false) } }
            }
            val feedArticle = fetchArticle(article.publisherId, article.contentHash)?.article
            feedArticle?.photoGalleries?.flatten()?.forEach { photo ->
                photo.url?.let { url -> ignoreFailure { fetch(imageUrlTransformation(url), false) } }
            }
            true
        } catch (e: IOException) {
            Log.warn("Could not cache article ${article.publisherId}: $e")
            false
        }
    }

    /**
     * The article's list image for the feed fronts (at the size [imageUrlTransformation] gives,
     * unless the feed asks for the raw URL), from the cache or else the server, which then goes to
     * the cache; null when the article has none or neither has it.
     */
    suspend fun listImage(article: NewsArticle): NewsCache.CachedAsset? = withContext(Dispatchers.IO) {
        val url = article.listImageUrl ?: return@withContext null
        try {
            val fetched = fetch(if (article.useRawListImageUrl == true) url else imageUrlTransformation(url), true)
            NewsCache.CachedAsset(fetched.bytes, fetched.mimeType)
        } catch (e: IOException) {
            Log.debug("No list image for ${article.publisherId}: $e")
            null
        }
    }

    /** True when the article's description and HTML are in the cache. */
    suspend fun isArticleCached(article: NewsArticle): Boolean {
        val cache = cache ?: return false
        val base = articleBaseUrl(article.publisherId, article.contentHash)
        return cache.contains(base + "article.json") && cache.contains(base + "article.html")
    }

    private fun ignoreFailure(block: () -> Unit) {
        try {
            block()
        } catch (e: IOException) {
            Log.debug("Optional news content not cached: $e")
        }
    }

    private fun parseArticle(json: String, publisherId: String): NewsArticleFeedArticle {
        val transformed = transformer?.transformArticle(json) ?: json
        val article = gson.fromJson(transformed, NewsArticleFeedArticle::class.java)
            ?: throw IOException("Empty article")
        val rawValues: Map<String, Any?> =
            gson.fromJson(transformed, object : TypeToken<Map<String, Any?>>() {}.type)
        // An article JSON without its publisher id keeps the id it was fetched with.
        val id = rawValues["publisher_id"] as? String ?: publisherId
        return article.copy(publisherId = id, rawValues = rawValues)
    }

    private fun result(url: String, cacheFirst: Boolean, defaultMimeType: String?): NewsNetworkingResult =
        try {
            val fetched = fetch(url, cacheFirst)
            val mimeType = fetched.mimeType ?: defaultMimeType
                ?: URLConnection.guessContentTypeFromName(url) ?: "application/octet-stream"
            NewsNetworkingResult.Ok(mimeType, ByteArrayInputStream(fetched.bytes))
        } catch (e: HttpStatusException) {
            NewsNetworkingResult.HttpError(e.statusCode)
        } catch (e: IOException) {
            NewsNetworkingResult.DownloadError(e)
        } catch (e: Exception) {
            NewsNetworkingResult.ContentError(e)
        }

    /** Cache first (when [cacheFirst]), else the server and the cache when the server fails. */
    private fun fetch(url: String, cacheFirst: Boolean): Fetched {
        if (cacheFirst) cache?.assetBlocking(url)?.let { return Fetched(it.mimeType, it.data) }
        return try {
            download(url).also { cache?.store(url, it.mimeType, it.bytes) }
        } catch (e: IOException) {
            cache?.assetBlocking(url)?.let { Fetched(it.mimeType, it.data) } ?: throw e
        }
    }

    private fun download(url: String): Fetched {
        val connection = cronetProvider.open(URL(url))
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw HttpStatusException(status)
            val bytes = connection.inputStream.use { it.readBytes() }
            val mimeType = connection.contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() }
            return Fetched(mimeType, bytes)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val MEMORY_CACHE_SIZE = 50
    }
}
