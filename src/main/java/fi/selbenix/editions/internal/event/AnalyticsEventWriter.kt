package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

/**
 * Holds the SDK's events until [logPendingEvents] writes them to [analyticsEventWriter] (when the
 * app goes to the background). Without [includePageviewDuration], the "duration" attribute is
 * dropped.
 */
class AnalyticsEventWriter(
    private val analyticsEventWriter: EventWriter,
    private val includePageviewDuration: Boolean,
) : EventWriter {
    private val pendingEvents = mutableListOf<Event>()

    override fun write(event: Event) {
        val written = if (includePageviewDuration) event else Event(event.name, event.attributes?.minus(DURATION)?.toMutableMap())
        synchronized(pendingEvents) { pendingEvents.add(written) }
    }

    fun logPendingEvents() {
        val events = synchronized(pendingEvents) { pendingEvents.toList().also { pendingEvents.clear() } }
        events.forEach { analyticsEventWriter.write(it) }
    }

    private companion object {
        const val DURATION = "duration"
    }
}
