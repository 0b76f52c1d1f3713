/*
 * Loads news feeds, keeps the latest parsed copy in a behaviour subject backed by a JSON file on
 * disk, and builds the article swiper's display configuration from a feed's settings. A provider
 * first emits whatever the stored file holds. update() then downloads the URL, checks the status,
 * optionally transforms and merges the JSON, and parses it. Only when parsing succeeds does it
 * write the file and emit. Subscribers to feedObservable get the current feed at once, and feed
 * reads the same value synchronously.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.net.URL
import java.util.Date

/** A loaded news feed: its articles in feed order and how their swiper looks. */
class NewsFeed(
    val url: String,
    val articles: List<NewsArticle>,
    val articlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
)

/** One feed URL's latest content, kept on disk so it shows offline too. */
interface NewsFeedProvider {
    val url: String
    /**
     * Null until a stored or downloaded copy has parsed.
     */
    val feed: NewsFeed?
    val feedObservable: Observable<NewsFeed>

    /** Downloads, filters, merges and stores the feed; [completion] gets whether it worked. */
    fun update(completion: ((Boolean) -> Unit)? = null)
}

/**
 * The disk file holds the JSON after transforming and merging, so a restart reproduces the last
 * successful result without downloading.
 */
class NewsFeedProviderImpl(
    override val url: String,
    private val mergeConfig: NewsFeedMergeConfiguration?,
    val storageFile: File,
    private val urlSingleFactory: UrlSingleFactory,
    private val transformer: FeedTransformer?,
    private val feedId: String?,
    private val callerFactory: MergeCallerFactory,
) : NewsFeedProvider {

    /**
     * Holds the last successfully parsed feed; a failed download or parse leaves it unchanged.
     */
    private val subject = BehaviorSubject.create<NewsFeed>()

    override val feed: NewsFeed?
        get() = subject.value

    /**
     * hide() exposes only the observable side, so callers cannot push into the subject.
     */
    override val feedObservable: Observable<NewsFeed> = subject.hide()

    init {
        // A missing or unparseable stored copy leaves the subject empty until the first successful
        // update.
        Helpers.loadStringFromDisk(storageFile)?.let { json ->
            parse(json)?.let { subject.onNext(it) }
        }
    }

    /**
     * Each call starts its own download, and the completion gets true only when the result parsed
     * and was stored.
     */
    override fun update(completion: ((Boolean) -> Unit)?) {
        urlSingleFactory.single(UrlDownloadRequest(URL(url)))
            .flatMap { response ->
                if (response.statusCode !in 200..299) {
                    // A non-2xx status, such as 404, becomes an error, so the stored copy stays as
                    // it was.
                    Single.error(IllegalStateException("Feed $url answered ${response.statusCode}"))
                } else {
                    val json = String(response.bytes, Charsets.UTF_8)
                    // A null transformer or transform result leaves the JSON as downloaded; the
                    // feed id is passed along with it.
                    val filtered = transformer?.transform(json, feedId) ?: json
                    // Merging returns a Single, so the unmerged branch is wrapped in one too.
                    mergeConfig?.let { callerFactory.caller(it).merge(filtered) } ?: Single.just(filtered)
                }
            }
            .subscribe({ json ->
                val parsed = parse(json)
                // The file is written only for JSON that parses, so an unparseable response never
                // replaces the stored feed.
                if (parsed != null) {
                    storageFile.parentFile?.mkdirs()
                    Helpers.saveStringToDisk(storageFile, json)
                    subject.onNext(parsed)
                }
                completion?.invoke(parsed != null)
            }, { error ->
                Log.warn("Could not update news feed $url: $error")
                completion?.invoke(false)
            })
    }

    private class FeedJson(
        @SerializedName("articles") val articles: List<NewsArticle>?,
        @SerializedName("display_configuration") val display: ArticlesDisplayJson?,
    )

    /**
     * The JSON is read twice: once into typed articles and once as a generic map, so each article
     * can keep its raw object.
     */
    private fun parse(json: String): NewsFeed? = try {
        val parsed = gson.fromJson(json, FeedJson::class.java)
        // Each article keeps its own JSON object, which analytics pass on.
        val rawArticles = gson.fromJson<Map<String, Any?>>(json, rawType)["articles"] as? List<*>
        /**
         * Articles are matched to raw objects by position, so the third parsed article gets
         * element 2 of the raw list. An absent articles array gives an empty feed.
         */
        val articles = parsed.articles.orEmpty().mapIndexed { index, article ->
            article.also {
                // The section front uses sourceFeedUrl to find the article's feed when the article
                // is tapped.
                it.sourceFeedUrl = url
                // An index already set from the JSON is kept; otherwise the article's position in
                // this feed is used.
                if (it.feedOriginalIndex == null) it.feedOriginalIndex = index
                @Suppress("UNCHECKED_CAST")
                it.rawValues = rawArticles?.getOrNull(index) as? Map<String, Any?>
            }
        }
        NewsFeed(url, articles, articlesDisplayConfiguration(parsed.display))
    } catch (e: Exception) {
        Log.warn("Could not read news feed $url: $e")
        null
    }

    private companion object {
        /**
         * Dates in the feed are read with the registered date deserializer.
         */
        val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateTypeDeserializer()).create()
        val rawType = object : TypeToken<Map<String, Any?>>() {}.type
    }
}

/** A feed's or the app config's `display_configuration` of the article swiper. */
class ArticlesDisplayJson(
    @SerializedName("background_color") val backgroundColor: String?,
    @SerializedName("tint_color") val tintColor: String?,
    @SerializedName("foreground_color") val foregroundColor: String?,
    @SerializedName("divider_color") val dividerColor: String?,
    @SerializedName("show_article_counter") val showArticleCounter: Boolean?,
    @SerializedName("paymeter_background_color") val paymeterBackgroundColor: String?,
    @SerializedName("paymeter_text_color") val paymeterTextColor: String?,
    @SerializedName("close_mode") val closeMode: String?,
    @SerializedName("allow_user_zoom") val allowUserZoom: Boolean?,
    @SerializedName("ignore_system_text_size") val ignoreSystemTextSize: Boolean?,
)

/**
 * How an article swiper looks, from a feed's `display_configuration` (colours as hex strings);
 * with no configuration, black on white with a close button.
 */
internal fun articlesDisplayConfiguration(json: ArticlesDisplayJson? = null): NewsArticlesDisplayConfiguration {
    /**
     * Colours may come with or without a leading #. An unparseable value gives the default, and
     * the same colour fills both parts of the group.
     */
    fun color(value: String?, default: Int): ColorGroup {
        val parsed = value?.let {
            try {
                android.graphics.Color.parseColor(if (it.startsWith("#")) it else "#$it")
            } catch (e: IllegalArgumentException) {
                null
            }
        } ?: default
        return ColorGroup(parsed, parsed)
    }
    /**
     * The close mode is kept as given only when it names an ArticleCloseMode, ignoring case (for
     * example "close_button"); anything else becomes the close-button mode.
     */
    val closeMode = json?.closeMode
        ?.takeIf { mode -> ArticleCloseMode.values().any { it.name.equals(mode, ignoreCase = true) } }
        ?: ArticleCloseMode.CLOSE_BUTTON.name
    return NewsArticlesDisplayConfiguration(
        articleBrowserBackgroundColor = color(json?.backgroundColor, WHITE),
        articleBrowserTintColor = color(json?.tintColor, BLACK),
        articleBrowserForegroundColor = color(json?.foregroundColor, BLACK),
        articleBrowserDividerColor = color(json?.dividerColor, GREY),
        showArticleCounter = json?.showArticleCounter ?: false,
        paymeterBackgroundColor = color(json?.paymeterBackgroundColor, BLACK),
        paymeterTextColor = color(json?.paymeterTextColor, WHITE),
        articleCloseModeRawValue = closeMode,
        allowWebViewUserZoom = json?.allowUserZoom ?: false,
        ignoreSystemTextSize = json?.ignoreSystemTextSize ?: false,
    )
}

/**
 * Default swiper colours, used when a feed gives none or gives an unparseable one.
 */
private const val WHITE = -0x1
private const val BLACK = -0x1000000
private const val GREY = -0x333334
