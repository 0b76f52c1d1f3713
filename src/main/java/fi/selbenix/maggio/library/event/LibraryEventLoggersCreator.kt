/*
 * createLoggers returns the loggers together with a reader and a writer of one shared analytics
 * context map. Both lock that map, so readers get a copy and writers merge in keys. Loggers are
 * created only when an HTTP analytics configuration is given. Optional loggers that throw while
 * being built are logged and left out. Each logger that was built gets onCreate with the context
 * before the list is returned. createActivityLoggersCreator hands the same configuration and
 * consent supplier on to the per-activity creator.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger

/**
 * Builds the app-wide loggers from the appconfig's analytics configuration ("poppy"): the HTTP
 * logger, and the UserReport and Firebase loggers when their modules are present and configured.
 * The analytics context starts with the app set id and the install id; loggers add to it.
 */
object LibraryEventLoggersCreator {
    fun createLoggers(
        context: Context,
        appInfo: AppSetInfo,
        poppyConfig: HttpAnalyticsConfiguration?,
        queue: IUrlDownloadQueue,
        userAgent: String,
        ppciProvider: () -> PrivacyPolicyConsentInterface?,
        appInstallIdentifier: AppInstallIdentifier,
        sharedStateStorage: SharedStateStorage,
    ): Triple<List<LibraryEventLogger>, AnalyticsContextProvider, AnalyticsContextUpdater> {
        // A later update that uses these keys overwrites both starting entries.
        val analyticsContext = mutableMapOf<String?, Any?>(
            "AppSetId" to appInfo.identifier,
            "AppInstallId" to appInstallIdentifier.id,
        )
        // toMap returns a copy, so a caller can go on reading it while others update the context.
        val contextProvider = AnalyticsContextProvider { synchronized(analyticsContext) { analyticsContext.toMap() } }
        val contextUpdater = AnalyticsContextUpdater { values -> synchronized(analyticsContext) { analyticsContext.putAll(values) } }

        val loggers = mutableListOf<LibraryEventLogger>()
        if (poppyConfig != null) {
            loggers.add(HttpEventLogger(poppyConfig, queue, userAgent, sharedStateStorage, ExternalValueProviderImpl))
            if (Dependencies.INSTANCE.hasUserReportAnalytics) {
                // ppciProvider is called at creation time, once for each optional logger, so each
                // one gets the consent interface current at that moment, which may be null.
                createOrLog("UserReport") { UserReportAnalyticsEventLogger.create(context, poppyConfig, ppciProvider()) }
                    ?.let { loggers.add(it) }
            }
            if (Dependencies.INSTANCE.hasFirebaseAnalytics) {
                createOrLog("Firebase") { FirebaseAnalyticsEventLogger.create(poppyConfig, ppciProvider()) }
                    ?.let { loggers.add(it) }
            }
        }
        // onCreate runs only after every logger is built, in list order: HTTP, then UserReport,
        // then Firebase.
        loggers.forEach { it.onCreate(context) }
        return Triple(loggers, contextProvider, contextUpdater)
    }

    fun createActivityLoggersCreator(
        poppyConfig: HttpAnalyticsConfiguration?,
        ppciProvider: () -> PrivacyPolicyConsentInterface?,
    ): ActivityLoggersCreator = ActivityLoggersCreator(poppyConfig, ppciProvider)

    /**
     * Only Exception is caught. A create that returns null adds nothing and is not logged.
     */
    private fun <T : LibraryEventLogger> createOrLog(name: String, create: () -> T?): T? =
        try {
            create()
        } catch (e: Exception) {
            Log.error("Unable to create the $name event logger: ${e.localizedMessage}")
            null
        }
}
