/*
 * Declares the callbacks a page-view recorder receives from the article swiper: when it closes,
 * when a page is reached (with navigation, gesture, section and paymeter counts), and when a page
 * opens under an overlay.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Hears the article swiper's page views, to record them.
 */
internal interface PageViewEventListener {
    fun onClose()

    @Suppress("LongParameterList")
    fun onNavigatedToPage(
        article: NewsArticleIdentification,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    )

    /**
     * Gets only the article's identification, without the navigation, section or paymeter details
     * that onNavigatedToPage carries.
     */
    fun onNavigatedToPageWithOverlay(article: NewsArticleIdentification)
}
