package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/**
 * Gives each screen the user moves to a new id, which the loggers get as the external attribute
 * "ScreenId"; the id of the screen before goes with it as "PreviousScreenId".
 */
class ScreenIdCoordinator : ScreenTracker.Listener {
    var screenId: String? = null
        private set

    override fun currentScreenChanged(screen: String) {
        val previous = screenId
        val id = UUID.randomUUID().toString()
        screenId = id
        LibraryAnalytics.addExternalAttributes(
            if (previous != null) mapOf(SCREEN_ID to id, PREVIOUS_SCREEN_ID to previous) else mapOf(SCREEN_ID to id)
        )
    }

    private companion object {
        const val SCREEN_ID = "ScreenId"
        const val PREVIOUS_SCREEN_ID = "PreviousScreenId"
    }
}
