package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider

/**
 * The app's book library, when the app has one.
 */
object BooksGateway {
    /**
     * The current library controller; null without the books module or before (or without) a
     * books config.
     */
    @JvmStatic
    fun bookLibraryController(): BookLibraryController? =
        if (Dependencies.INSTANCE.hasBooks) Provider.bookLibraryController.get() else null
}

/**
 * The library tab a tab configuration's identifier names, if any.
 */
fun tabFromIdentifier(identifier: String): Tab? = Tab.entries.firstOrNull { it.identifier == identifier }
