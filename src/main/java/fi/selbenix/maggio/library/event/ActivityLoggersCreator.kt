/*
 * Builds per-activity analytics loggers from the external section of the HTTP analytics
 * configuration. Each external key is checked, but only "blueconic" produces a logger, and only
 * when the BlueConic dependency is present. That logger is started with onCreate before it is
 * collected.
 */
package fi.selbenix.maggio.library.event

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies

class ActivityLoggersCreator(
    val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
) {
    fun createExternalLoggers(
        activity: Activity,
        analyticsContextUpdater: AnalyticsContextUpdater
    ): List<LibraryEventLogger> {
        // A missing configuration or external section gives an empty list rather than an error.
        val httpAnalyticsConfiguration = httpAnalyticsConfiguration ?: return listOf()
        val externalConfigurations = httpAnalyticsConfiguration.external ?: return listOf()
        val analytics = mutableListOf<LibraryEventLogger>()
        for (key in externalConfigurations.keys) {
            if (key == "blueconic") {
                try {
                    if (Dependencies.INSTANCE.hasBlueConicAnalytics) {
                        // The consent provider is called at creation time, so the logger receives
                        // the consent in effect at that moment.
                        BlueConicAnalyticsEventLogger.create(
                            activity,
                            httpAnalyticsConfiguration,
                            analyticsContextUpdater,
                            privacyPolicyConsentProvider()
                        ).also {
                            it.onCreate(activity)
                        }.let { analytics.add(it) }
                    }
                } catch (exception: Exception) {
                    // A failed creation is logged and skipped, so the remaining keys are still
                    // processed.
                    Log.error("Unable to create BlueConicAnalyticsEventLogger: ${exception.localizedMessage}")
                }
            }
        }
        return analytics
    }
}
