/*
 * Process-wide analytics hub that passes each event and session call to two groups of loggers: a
 * global list set once by configure, and an optional list tied to the current activity's UUID.
 * Until configure runs, calls log a warning but still reach any activity loggers. reset clears
 * everything, so configure can be called again.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import io.reactivex.Single
import java.util.UUID

object LibraryAnalytics : EventWriter {
    private var eventLoggers: List<LibraryEventLogger>? = null

    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null

    /**
     * Holds at most one activity's loggers; each setActivityLoggers call replaces the previous
     * pair.
     */
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>?>? = null

    private var screenIdCoordinator: ScreenIdCoordinator? = null

    /**
     * If Rx Subscribe throws exception error it will be handled and logged here.
     */
    fun write(single: Single<Event>) {
        single.subscribeBy(
            onSuccess = ::write,
            onError = { Log.warn("Failed to create event: $it") }
        )
    }

    override fun write(event: Event) {
        // Each written event gets a fresh random EventId, but only when it has an attributes map.
        event.attributes?.put("EventId", UUID.randomUUID().toString())

        mapFunctionToLoggers {
            it.onEvent(event)
        }
    }

    private val isEventLoggingConfigured: Boolean
        get() = eventLoggers != null

    private fun mapFunctionToLoggers(f: (LibraryEventLogger) -> Unit) {
        // map returns a non-null list, so the warning fires only when the global loggers are
        // unset.
        eventLoggers?.map { f(it) } ?: Log.warn("No event loggers have been set!")
        // Activity loggers are called after the global ones, whether or not configure has run.
        activityLoggers?.second?.forEach { f(it) }
    }

    fun addExternalAttributes(attributes: Map<String, Any>) {
        mapFunctionToLoggers {
            it.addExternalAttributes(attributes)
        }
    }

    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        screenIdCoordinator: ScreenIdCoordinator
    ) {
        when {
            // A second configure is ignored with an error; reset must run first to replace the
            // loggers.
            isEventLoggingConfigured -> Log.error("Event logging has already been configured.")
            else -> {
                this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
                this.screenIdCoordinator = screenIdCoordinator
                LibraryAnalytics.eventLoggers = loggers
            }
        }
    }

    fun endSession() {
        mapFunctionToLoggers {
            it.endSession()
        }
    }

    fun removeActivityLoggers(activityId: UUID) {
        // Matching on the UUID keeps a finishing activity from clearing loggers that a newer
        // activity registered.
        if (activityLoggers?.first == activityId)
            activityLoggers = null
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers {
            it.removeExternalAttribute(externalAttribute)
        }
    }

    fun reset() {
        activityLoggers = null
        eventLoggers = null
        analyticsSessionIdCoordinator = null
        screenIdCoordinator = null
    }

    fun resumeSession() {
        // The session coordinator is notified before the loggers. Without configure, only the
        // warning is logged, and the activity loggers still receive resumeSession.
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")

        mapFunctionToLoggers {
            it.resumeSession()
        }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        activityLoggers = Pair(activityId, loggers)
    }

    fun setSignedIn(status: Boolean) {
        mapFunctionToLoggers {
            it.setSignedIn(status)
        }
    }

    fun startSession() {
        // Same order as resumeSession: the coordinator first, then the loggers.
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")

        mapFunctionToLoggers {
            it.startSession()
        }
    }
}
