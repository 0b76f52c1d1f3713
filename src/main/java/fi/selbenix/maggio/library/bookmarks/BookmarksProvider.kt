/*
 * Keeps page bookmarks in a list that is read from the file on first use. Every read and edit
 * holds the object's lock. Each change edits the list and turns it into JSON under the lock, then
 * writes that snapshot on the file executor.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import java.io.File

/**
 * The user's page bookmarks in editions, kept as a JSON list of [Bookmark] in [file]. Changes are
 * saved on the file executor; completions run on the main thread with whether the save worked.
 */
class BookmarksProvider(private val file: File) : BookmarksGateway {
    /**
     * The list loads lazily on first access, which always happens inside a synchronized block.
     */
    private val bookmarks: MutableList<Bookmark> by lazy { load() }

    override fun isPageBookmarked(pageId: Int, editionId: String): Boolean = synchronized(this) {
        bookmarks.any { it.issueUuid == editionId && it.pageNumber == pageId }
    }

    override fun addBookmark(pageId: Int, title: String, editionId: String, completion: (Boolean) -> Unit) {
        val bookmark = Bookmark(description = title, issueUuid = editionId, pageNumber = pageId, thumbnailUrl = null)
        // The bookmark is skipped when an equal one is already listed, but the file is still saved
        // and the completion still gets the result.
        change(completion) { if (!bookmarks.contains(bookmark)) bookmarks.add(bookmark) }
    }

    override fun removeBookmark(pageId: Int, editionId: String, completion: (Boolean) -> Unit) {
        // Every bookmark matching the edition and page is removed. When none match, the unchanged
        // list is saved anyway.
        change(completion) { bookmarks.removeAll { it.issueUuid == editionId && it.pageNumber == pageId } }
    }

    private fun change(completion: (Boolean) -> Unit, edit: () -> Unit) {
        // The edit and the serialization share one lock, so the JSON is a snapshot of the list
        // just after this edit while the disk write runs outside the lock.
        val json = synchronized(this) {
            edit()
            GsonProvider.defaultGson.toJson(bookmarks)
        }
        ExecutorPool.fsExecutor.execute {
            val saved = Helpers.saveStringToDisk(file, json)
            UiThreadExecutor.execute { completion(saved) }
        }
    }

    private fun load(): MutableList<Bookmark> {
        if (!file.exists()) {
            return mutableListOf()
        }
        // A missing file, an unreadable file, malformed JSON or a JSON null all start an empty
        // list. The next change overwrites the file with that list.
        val json = Helpers.loadStringFromDisk(file) ?: return mutableListOf()
        return try {
            GsonProvider.defaultGson.fromJson<List<Bookmark>>(json, object : TypeToken<List<Bookmark>>() {}.type)
                ?.toMutableList() ?: mutableListOf()
        } catch (e: JsonParseException) {
            Log.warn("Unreadable bookmarks file: $e")
            mutableListOf()
        }
    }
}
