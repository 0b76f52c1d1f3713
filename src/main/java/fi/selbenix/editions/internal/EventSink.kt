package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsListener

/**
 * Hands the SDK's events to the host's listener.
 */
class EventSink(private val listener: AnalyticsListener) : EventWriter {
    override fun write(event: Event) {
        listener.onEvent(event.name, event.attributes.orEmpty())
    }
}
