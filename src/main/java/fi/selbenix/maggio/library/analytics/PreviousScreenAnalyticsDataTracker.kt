package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Remembers the analytics data (a JSON string from the appconfig) of the screen the user is on, so
 * events on the next screen carry the data of the one before as the external attribute
 * "PreviousScreenAnalyticsData". It also keeps the data of the current section front, to which
 * closing an article returns.
 */
class PreviousScreenAnalyticsDataTracker(
    private val analytics: LibraryAnalytics,
) {
    private var currentScreenAnalyticsData: String? = null
    private var sectionFrontAnalyticsData: String? = null

    val currentSectionFrontAnalyticsData: String?
        get() = sectionFrontAnalyticsData

    fun setCurrentSectionFrontAnalyticsData(analyticsData: String?) {
        sectionFrontAnalyticsData = analyticsData
    }

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: String?) {
        val previous = currentScreenAnalyticsData
        currentScreenAnalyticsData = analyticsData
        if (previous != null) {
            analytics.addExternalAttributes(mapOf(PREVIOUS_SCREEN_ANALYTICS_DATA to previous))
        } else {
            analytics.removeExternalAttribute(PREVIOUS_SCREEN_ANALYTICS_DATA)
        }
    }

    private companion object {
        const val PREVIOUS_SCREEN_ANALYTICS_DATA = "PreviousScreenAnalyticsData"
    }
}
