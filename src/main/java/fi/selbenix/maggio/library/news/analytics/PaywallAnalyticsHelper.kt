/*
 * Writes paywall analytics events: a paymeter consumed event with the same navigation and paymeter
 * attributes as other article events, and a get access tapped event with only the article's data.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Event names under which these events are written to LibraryAnalytics.
 */
internal const val EVENT_ARTICLE_GET_ACCESS_TAPPED = "Article: Get access tapped"
internal const val EVENT_ARTICLE_PAYMETER_CONSUMED = "Article: paymeter consumed"

fun onArticlePaymeterConsumed(
    article: NewsArticleIdentification,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    // Built through articleEventWithName, so the event also receives the article's raw values once
    // the lookup succeeds.
    val event = articleEventWithName(
        eventName = EVENT_ARTICLE_PAYMETER_CONSUMED,
        article = article,
        navigationSource = navigationSource,
        gesture = gesture,
        section = section,
        paymeterRemainingCount = paymeterRemainingCount,
        paymeterConsumedCount = paymeterConsumedCount,
        freeArticlesForPeriod = freeArticlesForPeriod,
        paymeterConsumed = paymeterConsumed
    )
    LibraryAnalytics.write(event)
}

fun onPaymeterGetAccessTapped(
    article: NewsArticleIdentification,
) {
    // Only the event name and the fetched article attributes are set, with no gesture, section or
    // paymeter counts.
    val event = libraryEventWithArticleParameters(
        Event.create(EVENT_ARTICLE_GET_ACCESS_TAPPED),
        article.publisherId,
        article.contentHash
    )
    LibraryAnalytics.write(event)
}
