/*
 * Top-level helpers that build named analytics events with their attributes and write them through
 * LibraryAnalytics. The JvmName lets Java call them as static methods of LibraryEvents. Article
 * events get the article's parameters from the news analytics helper, taken either from the
 * article itself or from its publisher id and content hash.
 */
@file:JvmName("LibraryEvents")

package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

/**
 * Preference key that registerFirstLaunchIfNeeded both checks and sets.
 */
private const val FIRST_LAUNCH_REGISTERED_KEY = "first_launch_registered"

fun onSectionFrontOpen(gesture: Gesture, tabIdentifier: String, sectionName: String, analyticsData: String?) {
    LibraryAnalytics.write(
        Event.create("Section front: Open")
            .withAttribute("Gesture", gesture.value)
            .withAttribute("TabIdentifier", tabIdentifier)
            .withAttribute("Section", sectionName)
            .withAttribute("AnalyticsData", analyticsData)
    )
}

fun onDidNavigateToAppTab(tabIdentifier: String) {
    LibraryAnalytics.write(Event.create("App tab: Navigated").withAttribute("TabIdentifier", tabIdentifier))
}

fun onSettingsExternalLinkTapped(url: String) {
    LibraryAnalytics.write(Event.create("Settings: External link tapped").withAttribute("Url", url))
}

fun onShareSheetOpen(article: NewsArticleFeedArticle) {
    LibraryAnalytics.write(libraryEventWithArticleParameters(Event.create("Article: Share sheet open"), article))
}

fun onLinkClickedFromArticle(url: String, publisherId: String, contentHash: String?) {
    LibraryAnalytics.write(
        libraryEventWithArticleParameters(
            Event.create("Article: Link tapped").withAttribute("Url", url),
            publisherId,
            contentHash,
        )
    )
}

/**
 * Writes "App: First launch" once per installation; the preference remembers that it was sent.
 */
fun registerFirstLaunchIfNeeded(preferences: SharedPreferences) {
    if (preferences.getBoolean(FIRST_LAUNCH_REGISTERED_KEY, false)) {
        return
    }
    // The flag is saved before the event is written, so a crash between the two steps loses the
    // event rather than sending it twice. apply writes the flag asynchronously.
    preferences.edit().putBoolean(FIRST_LAUNCH_REGISTERED_KEY, true).apply()
    LibraryAnalytics.write(Event.create("App: First launch"))
}
