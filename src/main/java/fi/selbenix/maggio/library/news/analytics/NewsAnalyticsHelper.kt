/*
 * Builds analytics events for news articles and hands them to LibraryAnalytics. Events with
 * navigation and paymeter attributes are assembled first, then passed to
 * libraryEventWithArticleParameters. It fetches the feed article by publisher id and content hash
 * and adds the article's raw values under a single "article" attribute. The result is a Single
 * that yields the event once the lookup has finished. analyticsSectionDataFromTabConfig separately
 * turns a tab configuration's analytics JSON into a map.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Single

import java.util.HashMap
import java.util.Locale

import kotlin.collections.emptyMap

/**
 * Fetches the feed article by publisher id and content hash, then adds its raw values to the
 * event.
 */
internal fun libraryEventWithArticleParameters(sourceEvent: Event, publisherId: String, contentHash: String?): Single<Event> {
    // Resolves the news networking provider asynchronously; its optional value is unwrapped in the
    // next step before the feed article request.
    val networking = Provider.asyncOptionalSingle { newsNetworking }
    return networking.flatMap { it.value?.articleFeedArticle(publisherId, contentHash) }
        .map { it.article }
        .flatMap {
            // Delegates to the overload taking an article, so both entry points attach the same
            // attributes.
            libraryEventWithArticleParameters(sourceEvent, it)
        }
}

internal fun libraryEventWithArticleParameters(sourceEvent: Event, article: NewsArticleFeedArticle): Single<Event> {
    val parameters = analyticsParametersFromArticleFeedArticle(article)
    // Each entry is folded into the event through withAttribute, carrying the returned event
    // forward; with the one entry built by analyticsParametersFromArticleFeedArticle, this adds
    // exactly one "article" attribute.
    val eventWithParameters = parameters.entries.fold(sourceEvent, { evt, (key, value) ->
        evt.withAttribute(key, value)
    })
    // The event is already complete here; wrapping it keeps the same return type as the fetching
    // overload.
    return Single.fromCallable { eventWithParameters }
}

/**
 * Unlike analyticsParametersFromArticleFeedArticle, returns the raw values as they are, including
 * null.
 */
internal fun analyticsDataFromArticle(article: NewsArticleFeedArticle): Map<String, Any?>? {
    return article.rawValues
}

internal fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any?> {
    // Missing raw values become an empty map, so the "article" attribute is set on every event
    // even when the article carries no data.
    val data = article.rawValues ?: emptyMap()
    return mapOf(
        "article" to data,
    )
}

/**
 * Returns null both when no configuration is given and when its analyticsData cannot be read as a
 * JSON object into a HashMap, so callers cannot tell the two cases apart.
 */
fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*, *>? {
    return if (configuration != null) {
        try {
            ObjectMapper().readValue(configuration.analyticsData, HashMap::class.java)
        } catch (e: Exception) {
            null
        }
    } else {
        null
    }
}


fun articleEventWithName(
    eventName: String,
    article: NewsArticleIdentification,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
): Single<Event> {
    val event = Event.create(eventName)
        .withAttribute(
            "Gesture", gesture.value
        ).withAttribute(
            "NavigationSource",
            navigationSource.stringRepresentation().lowercase(Locale.ROOT)
        ).withAttribute(
            "Section",
            section
        ).withAttribute(
            "PaymeterRemainingCount",
            paymeterRemainingCount
        ).withAttribute(
            "PaymeterConsumedCount",
            paymeterConsumedCount
        ).withAttribute(
            "FreeArticlesForPeriod",
            freeArticlesForPeriod
        ).withAttribute(
            "PaymeterConsumed",
            paymeterConsumed
        )

    // Only push notification navigation carries extra data, which is added under
    // push_notification.
    if (navigationSource is NavigationSource.PushNotification) {
        event.setAttribute("push_notification", navigationSource.data)
    }

    // The returned Single yields the event only after the article lookup succeeds; an error in the
    // lookup becomes an error of the whole event.
    return libraryEventWithArticleParameters(event,
        article.publisherId,
        article.contentHash,
    )
}

fun onArticlesViewClosed(
    article: NewsArticleIdentification,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    val event = articleEventWithName(
        "Article: closed",
        article,
        navigationSource,
        gesture,
        section,
        paymeterRemainingCount,
        paymeterConsumedCount,
        freeArticlesForPeriod,
        paymeterConsumed
    )
    // Hands the Single itself to LibraryAnalytics.write rather than a finished event.
    LibraryAnalytics.write(event)
}
