package fi.selbenix.editions.reader

import android.content.Context
import android.view.Display
import fi.selbenix.ads.AdManager
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration

/**
 * The reader's settings, shared by its screens: the ad manager, the display and context it was
 * configured with, what the appconfig turns on, and the host's bookmarks. Editions.initialize
 * configures it; [getInstance] throws before that.
 */
class EditionsReader private constructor(
    val adManager: AdManager,
    val display: Display,
    val context: Context,
) {
    private var configuration: EditionsReaderConfiguration? = null
    private var gateway: BookmarksGateway? = null

    val editionsReaderConfiguration: EditionsReaderConfiguration?
        get() = configuration

    val bookmarksGateway: BookmarksGateway?
        get() = gateway

    fun setEditionsReaderConfiguration(configuration: EditionsReaderConfiguration) {
        this.configuration = configuration
    }

    fun setBookmarksGateway(gateway: BookmarksGateway?) {
        this.gateway = gateway
    }

    companion object {
        private var instance: EditionsReader? = null

        /**
         * Replaces the instance; the settings start empty again.
         */
        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            instance = EditionsReader(adManager, display, context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): EditionsReader = instance ?: throw IllegalStateException("EditionsReader is not configured")
    }
}
