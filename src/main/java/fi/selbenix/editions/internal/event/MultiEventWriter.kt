/*
 * Fans every event out to a set of writers.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

/**
 * Writes each event to every writer.
 */
class MultiEventWriter(private val eventWriters: Set<EventWriter>) : EventWriter {
    override fun write(event: Event) {
        // A writer that throws stops those after it.
        eventWriters.forEach { it.write(event) }
    }
}
