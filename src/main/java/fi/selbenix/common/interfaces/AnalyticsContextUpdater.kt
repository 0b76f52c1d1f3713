package fi.selbenix.common.interfaces

/**
 * Lets a source, such as an external analytics logger, add attributes to the analytics context
 * that an [AnalyticsContextProvider] hands out.
 */
fun interface AnalyticsContextUpdater {
    fun updateAnalyticsContext(values: Map<String?, Any?>)
}
