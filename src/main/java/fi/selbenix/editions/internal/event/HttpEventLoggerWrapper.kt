package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpEventLogger

/**
 * Posts events to the analytics server of the appconfig.
 */
class HttpEventLoggerWrapper(private val httpEventLogger: HttpEventLogger) : EventWriter {
    override fun write(event: Event) {
        httpEventLogger.onEvent(event)
    }
}
