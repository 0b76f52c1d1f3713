/*
 * Builds the JavaScript assignment "richie.injectedClientContext = <json>" that hands analytics
 * context to a page. The overloads differ only in where the article analytics come from. One uses
 * the aggregator with no article, one uses a given article, and one fetches an article by id
 * through newsNetworking. All of them end in the map-based overload, which reshapes the map and
 * adds to it.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import io.reactivex.Single

/**
 * If Provider.async or its aggregator is null, orEmpty gives an empty map, and the context still
 * carries the local news ids.
 */
public fun generateMraidInjectionContext(contextId: String?): Single<String> {
    val analyticsContext = Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson().orEmpty()
    val result = generateMraidInjectionContext(analyticsContext, contextId, null)
    return Single.just(result)
}

public fun generateMraidInjectionContext(
    articleId: String?,
    feedId: String?,
    contextId: String?,
    oauth2IdToken: String?,
): Single<String> {
    // Without an article id nothing is fetched, and the Single emits at once.
    if (articleId == null) {
        val analyticsContext = Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson().orEmpty()
        val result = generateMraidInjectionContext(analyticsContext, contextId, oauth2IdToken)
        return Single.just(result)
    }
    // The result is emitted only after the article request emits, and errors from that request
    // pass through the Single.
    return Provider.asyncOptionalSingle { newsNetworking }
        .flatMap { newsNetworking ->
            newsNetworking.value?.articleFeedArticle(articleId, feedId)
        }
        .map { response ->
            val analyticsContext = Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson(response.article).orEmpty()
            generateMraidInjectionContext(analyticsContext, contextId, oauth2IdToken)
        }
}

public fun generateMraidInjectionContext(article: NewsArticleFeedArticle, contextId: String?): String {
    val analyticsContext = Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson(article).orEmpty()
    return generateMraidInjectionContext(analyticsContext, contextId, null)
}

public fun generateMraidInjectionContext(
    articleAnalyticsMap: Map<String, Any?>,
    contextId: String?,
    oauth2IdToken: String?,
): String {
    // For example, {"article":{"id":1},"x":2} becomes
    // {"article":{"article":{"id":1}},"x":2,"richie_local_news_ids":[...]}. When there is no
    // "article" key, the value becomes {"article":null}.
    val contextJSON: MutableMap<String, Any?> = articleAnalyticsMap.toMutableMap().apply {
        // Nest the article analytics under another "article" key.
        val contents = this["article"]
        this.put("article", mutableMapOf("article" to contents))

        this["richie_local_news_ids"] = Provider.static.localNewsFeedIdListManager.ids

        if (oauth2IdToken != null) {
            this["oauth2_id_token"] = oauth2IdToken
        }

        // putAll runs last, so keys in a registered context override same-named keys set above,
        // including oauth2_id_token. An unknown contextId adds nothing.
        if (contextId != null) {
            val context = InjectionContextProvider.contexts[contextId]?.context
            if (context != null) this.putAll(context)
        }
    }
    val contextJSONWrapper = AnalyticsJsonWrapper(contextJSON)

    return "richie.injectedClientContext = $contextJSONWrapper"
}

/**
 * The injection contexts of the app's web views (such as the purchase-flow pages), by guid; the
 * MRAID script served for a page carries its context into `richie.injectedClientContext`.
 */
object InjectionContextProvider {
    class InjectionContext(val context: Map<String, Any?>)

    /**
     * A ConcurrentHashMap lets contexts be registered and read from different threads without
     * extra locking.
     */
    val contexts: MutableMap<String, InjectionContext> = java.util.concurrent.ConcurrentHashMap()
}
