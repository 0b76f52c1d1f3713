package fi.selbenix.editions.internal.event

import fi.selbenix.editions.AnalyticsListener

/**
 * Stands for a host that listens to no events.
 */
class DummyListener : AnalyticsListener {
    override fun onEvent(name: String, attributes: Map<String, Any?>) = Unit
}
