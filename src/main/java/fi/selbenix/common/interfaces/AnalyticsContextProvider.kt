package fi.selbenix.common.interfaces

/**
 * Supplies the attributes that describe the current analytics context.
 */
fun interface AnalyticsContextProvider {
    fun analyticsContext(): Map<String?, Any?>
}
