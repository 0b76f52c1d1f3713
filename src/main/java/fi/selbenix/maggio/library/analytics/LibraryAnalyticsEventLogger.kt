package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Hands the events of the editions SDK to the app's loggers.
 */
object LibraryAnalyticsEventLogger : AnalyticsListener {
    override fun onEvent(name: String, attributes: Map<String, Any?>) {
        LibraryAnalytics.write(Event(name, attributes.toMutableMap()))
    }
}
