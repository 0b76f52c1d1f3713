/*
 * Produces the ordered swiper entries by running the configured script in the JavaScript runtime
 * with a JSON description of the source article and its feed, falling back to the feed's own
 * article order. sequence() does the work off the main thread: it obtains the feed JSON, then
 * tries the script, then the fallback. The feed JSON comes from the first source that has it: the
 * content file, the stored copy of a configured feed provider, or a fetch through the runtime.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Computes the pages of an article swiper with the app config's article sequence script [asjs]:
 * its `articleSequence(input)` gets `{feed, source: {publisher_id, content_hash, index, feed_url},
 * navigation_source, context, swiping_disabled}` (feed: the source feed's JSON, or null) and
 * returns `[{publisher_id, content_hash} | {slot_ad: <slot name>}, ...]`. Without that function,
 * or when it fails, the pages are the feed's articles in order (the source article alone when
 * swiping is disabled).
 */
class NewsArticleSequenceJavaScriptSource(
    private val asjs: String,
    private val appConfig: AppConfig,
    private val runtime: JavaScriptRuntimeWrapper,
    private val navigationSource: NavigationSource,
    private val publisherId: String,
    private val contentHash: String?,
    private val feedUrl: String?,
    private val contentFilePath: String?,
    private val index: Int,
    private val analyticsContext: Map<String?, Any?>,
    private val scope: CoroutineScope,
    private val swipingDisabled: Boolean,
) {
    /** The tab of the source feed, or null. */
    val tabId: String?
        get() = appConfig.tabConfigurations?.firstOrNull { it.newsFeedConfig?.url == feedUrl }?.identifier

    /**
     * The single-page result used whenever neither the script nor the feed yields entries.
     */
    private val sourceEntry = NewsArticleFragmentArticles.SwiperEntry.Article(NewsArticleIdentification(publisherId, contentHash))

    /**
     * Runs on the Default dispatcher because reading files, fetching and evaluating block. The
     * script's result wins even when it is an empty list; only null (no function, a non-string
     * result or an exception) leads to the fallback.
     */
    suspend fun sequence(): List<NewsArticleFragmentArticles.SwiperEntry> = withContext(Dispatchers.Default) {
        val feedJson = feedJson()
        scriptSequence(feedJson) ?: fallbackSequence(feedJson)
    }

    private fun feedJson(): String? {
        // A content file that exists takes precedence over the feed URL; a missing file falls
        // through to the URL lookups.
        contentFilePath?.let { path -> File(path).takeIf { it.isFile }?.let { return it.readText() } }
        val url = feedUrl ?: return null
        // getNewsFeedProvider(url) is null for URLs the app config does not name, so those go
        // straight to the fetch.
        Provider.async?.newsFeedProviderFactory?.getNewsFeedProvider(url)?.storageFile
            ?.takeIf { it.isFile }?.let { return it.readText() }
        return runtime.fetchText(url)
    }

    private fun scriptSequence(feedJson: String?): List<NewsArticleFragmentArticles.SwiperEntry>? {
        val input = JSONObject().apply {
            // Unparseable feed text becomes JSON null rather than failing the whole input.
            put("feed", feedJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject.NULL)
            put("source", JSONObject().apply {
                put("publisher_id", publisherId)
                put("content_hash", contentHash ?: JSONObject.NULL)
                put("index", index)
                put("feed_url", feedUrl ?: JSONObject.NULL)
            })
            put("navigation_source", navigationSource.stringRepresentation())
            // JSONObject keys must be non-null strings, so null keys of the analytics context are
            // dropped before the map is wrapped.
            put("context", JSONObject(analyticsContext.filterKeys { it != null }.mapKeys { it.key!! }))
            put("swiping_disabled", swipingDisabled)
        }.toString()
        return try {
            // The input reaches the script through a bound object's getString() rather than being
            // spliced into the evaluated source text.
            runtime.set("sequenceInput", MergeCallerMerge.Companion.JSStringProvider::class.java,
                object : MergeCallerMerge.Companion.JSStringProvider {
                    override fun getString(): String = input
                })
            // The expression yields null when the script defines no articleSequence function, and
            // a non-string result also becomes null, so both lead to the fallback.
            val result = runtime.evaluate(
                """
                $asjs
                (typeof articleSequence === 'function')
                    ? JSON.stringify(articleSequence(JSON.parse(sequenceInput.getString())))
                    : null;
                """
            ) as? String ?: return null
            val array = JSONArray(result)
            (0 until array.length()).mapNotNull { i ->
                val item = array.optJSONObject(i) ?: return@mapNotNull null
                // slot_ad is checked first, so an item with both keys becomes a slot ad. Items
                // with neither key, or that are not objects, are skipped.
                when {
                    item.has("slot_ad") -> NewsArticleFragmentArticles.SwiperEntry.SlotAd(item.getString("slot_ad"))
                    // A content hash that is absent, empty or JSON null is stored as null.
                    item.has("publisher_id") -> NewsArticleFragmentArticles.SwiperEntry.Article(
                        NewsArticleIdentification(
                            item.getString("publisher_id"),
                            item.optString("content_hash").takeIf { it.isNotEmpty() && !item.isNull("content_hash") },
                        )
                    )
                    else -> null
                }
            }
        } catch (e: Exception) {
            // Any failure in binding, evaluating or parsing is logged and turns into the fallback.
            Log.warn("Article sequence script failed: $e")
            null
        }
    }

    private fun fallbackSequence(feedJson: String?): List<NewsArticleFragmentArticles.SwiperEntry> {
        // With swiping disabled or no feed text, the swiper shows only the source article.
        if (swipingDisabled || feedJson == null) return listOf(sourceEntry)
        val articles = runCatching { JSONObject(feedJson).optJSONArray("articles") }.getOrNull()
            ?: return listOf(sourceEntry)
        return (0 until articles.length()).mapNotNull { i ->
            val article = articles.optJSONObject(i) ?: return@mapNotNull null
            // Articles without a publisher id are skipped, and if none remain the source article
            // alone is returned; for example, a feed whose articles all lack ids yields one page.
            val id = article.optString("publisher_id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val hash = article.optString("content_hash").takeIf { it.isNotEmpty() && !article.isNull("content_hash") }
            NewsArticleFragmentArticles.SwiperEntry.Article(NewsArticleIdentification(id, hash))
        }.ifEmpty { listOf(sourceEntry) }
    }
}
