package fi.selbenix.maggio.library.analytics

import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.maggio.library.Provider

/**
 * Passes the editions SDK's events on to [analytics], first telling the screen tracker of each
 * one, so the events of the editions screens get their own screen id.
 */
class EditionsScreenIdUpdatingAnalytics(
    private val analytics: AnalyticsListener,
) : AnalyticsListener {
    override fun onEvent(name: String, attributes: Map<String, Any?>) {
        Provider.static.screenTracker.currentScreenChanged("Editions@$name")
        analytics.onEvent(name, attributes)
    }
}
