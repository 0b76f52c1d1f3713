package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.UUID

/**
 * Keeps the analytics session id: a new one for each started session, the same one while a
 * session is resumed. The loggers get it as the external attribute "SessionId".
 */
class AnalyticsSessionIdCoordinator {
    var sessionId: String? = null
        private set

    fun onStartSession() {
        setSessionId(UUID.randomUUID().toString())
    }

    fun onResumeSession() {
        // A resume with no session before it starts one.
        setSessionId(sessionId ?: UUID.randomUUID().toString())
    }

    private fun setSessionId(id: String) {
        sessionId = id
        LibraryAnalytics.addExternalAttributes(mapOf(SESSION_ID_ATTRIBUTE to id))
    }

    private companion object {
        const val SESSION_ID_ATTRIBUTE = "SessionId"
    }
}
