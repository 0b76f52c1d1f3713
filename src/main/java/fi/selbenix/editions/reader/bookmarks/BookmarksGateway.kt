package fi.selbenix.editions.reader.bookmarks

/**
 * The host's bookmarks of edition pages; pageId is the page number counted from 1, editionId the
 * edition's UUID string. The completions tell whether the change was made.
 */
interface BookmarksGateway {
    fun isPageBookmarked(pageId: Int, editionId: String): Boolean

    fun addBookmark(pageId: Int, title: String, editionId: String, completion: (Boolean) -> Unit)

    fun removeBookmark(pageId: Int, editionId: String, completion: (Boolean) -> Unit)
}
