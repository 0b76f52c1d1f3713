package fi.selbenix.common.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider

/**
 * Holds the process-wide source of the analytics context that is added to URLs.
 */
object UrlAnalyticsDecoratorHolder {
    @Volatile
    private var analyticsContextProvider: AnalyticsContextProvider? = null

    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider) {
        this.analyticsContextProvider = analyticsContextProvider
    }
}
