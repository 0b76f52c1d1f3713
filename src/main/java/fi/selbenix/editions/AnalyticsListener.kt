package fi.selbenix.editions

/**
 * Hears every analytics event of the SDK: its name and attributes.
 */
public interface AnalyticsListener {
    public fun onEvent(name: String, attributes: Map<String, Any?>)
}
