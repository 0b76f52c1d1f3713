package fi.selbenix.editions.internal.provider

import android.database.sqlite.SQLiteDatabase
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Paginator
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job

/**
 * The catalogue: an SQLite database downloaded from [catalogDatabaseUrl] into
 * [catalogDatabaseDirectory], of which only the editions of [targetIssueOrgs] are read. Its table:
 *
 * `editions(id TEXT PRIMARY KEY, org TEXT, product_tag TEXT, title TEXT, publication_date INTEGER,
 * cover_url TEXT)`: id is the edition's UUID, publication_date milliseconds since 1970 (UTC), and
 * cover_url absolute or relative to the catalogue's URL.
 *
 * Queries answer newest first and see no editions until a catalogue has been downloaded. Database
 * work runs on the file-system context.
 */
class EditionsDatabaseListProvider(
    private val catalogDatabaseDirectory: String,
    private val catalogDatabaseUrl: String,
    private val targetIssueOrgs: List<String>,
    private val appdataNetworking: AppdataNetworking,
) {
    private val databaseFile = File(catalogDatabaseDirectory, "catalog.sqlite3")
    private val etagFile = File(catalogDatabaseDirectory, "catalog.etag")
    private val updateListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * [listener] runs on the main thread each time a new catalogue is in place.
     */
    fun addUpdateListener(listener: () -> Unit) {
        updateListeners.add(listener)
    }

    /**
     * Downloads the catalogue unless the server answers that it has not changed (by its ETag). A
     * failed download is logged and leaves the catalogue as it was.
     */
    fun update(): Job = launchWithOuterScope(Scopes.main) {
        try {
            val downloadFile = File(catalogDatabaseDirectory, "catalog.sqlite3.download")
            val etag = withOuterScopeContext(CoroutineContexts.fs) {
                File(catalogDatabaseDirectory).mkdirs()
                downloadFile.delete()
                etagFile.takeIf { databaseFile.exists() && it.exists() }?.readText()
            }
            val request = UrlDownloadRequest(URL(catalogDatabaseUrl), etag?.let { mapOf("If-None-Match" to it) }, downloadFile)
            val response = UrlAsyncFactory(appdataNetworking).makeFile(request)
            when (response.statusCode) {
                200 -> {
                    withOuterScopeContext(CoroutineContexts.fs) {
                        downloadFile.renameTo(databaseFile)
                        response.responseHeader("ETag")?.let { etagFile.writeText(it) } ?: etagFile.delete()
                    }
                    updateListeners.forEach { it() }
                }
                304 -> Log.debug { "Editions catalogue unchanged" }
                else -> Log.warn("Editions catalogue download failed: ${response.statusCode}")
            }
        } catch (e: Exception) {
            Log.warn("Editions catalogue download failed", e)
        }
    }

    fun editions(
        productTags: List<String>?,
        minimumPublicationDate: Date?,
        maximumPublicationDate: Date?,
        pageSize: Int?,
    ): Paginator {
        val conditions = mutableListOf<String>()
        val arguments = mutableListOf<String>()
        productTags?.let { tags ->
            conditions.add("product_tag IN (${tags.joinToString(",") { "?" }})")
            arguments.addAll(tags)
        }
        minimumPublicationDate?.let {
            conditions.add("publication_date >= ?")
            arguments.add(it.time.toString())
        }
        maximumPublicationDate?.let {
            conditions.add("publication_date <= ?")
            arguments.add(it.time.toString())
        }
        return DatabasePaginator(pageSize) { limit, offset -> query(conditions, arguments, limit, offset) }
    }

    fun editions(
        title: String,
        productTag: String,
        pageSize: Int?,
    ): Paginator = DatabasePaginator(pageSize) { limit, offset ->
        query(listOf("title = ?", "product_tag = ?"), listOf(title, productTag), limit, offset)
    }

    suspend fun edition(id: UUID): Edition? = query(listOf("id = ?"), listOf(id.toString()), 1, 0).firstOrNull()

    /**
     * The number of editions by product tag, of the given tags or of all when null.
     */
    suspend fun editionCounts(productTags: List<String>?): Map<String, Int> = withOuterScopeContext(CoroutineContexts.fs) {
        val counts = mutableMapOf<String, Int>()
        val tagCondition = productTags?.let { tags -> " AND product_tag IN (${tags.joinToString(",") { "?" }})" }.orEmpty()
        withDatabase { database ->
            val sql = "SELECT product_tag, COUNT(*) FROM editions WHERE org IN (${orgPlaceholders()})$tagCondition GROUP BY product_tag"
            database.rawQuery(sql, (targetIssueOrgs + productTags.orEmpty()).toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    counts[cursor.getString(0)] = cursor.getInt(1)
                }
            }
        }
        counts
    }

    private suspend fun query(conditions: List<String>, arguments: List<String>, limit: Int?, offset: Int): List<Edition> =
        withOuterScopeContext(CoroutineContexts.fs) {
            val editions = mutableListOf<Edition>()
            withDatabase { database ->
                val where = (listOf("org IN (${orgPlaceholders()})") + conditions).joinToString(" AND ")
                val paging = if (limit != null) " LIMIT ? OFFSET ?" else ""
                val pagingArguments = if (limit != null) listOf(limit.toString(), offset.toString()) else emptyList()
                val sql = "SELECT id, product_tag, title, publication_date, cover_url FROM editions WHERE $where " +
                    "ORDER BY publication_date DESC, id$paging"
                database.rawQuery(sql, (targetIssueOrgs + arguments + pagingArguments).toTypedArray()).use { cursor ->
                    while (cursor.moveToNext()) {
                        editions.add(
                            Edition(
                                id = UUID.fromString(cursor.getString(0)),
                                title = cursor.getString(2),
                                productTag = cursor.getString(1),
                                date = Date(cursor.getLong(3)),
                                coverUrl = URL(URL(catalogDatabaseUrl), cursor.getString(4)).toString(),
                            )
                        )
                    }
                }
            }
            editions
        }

    private fun orgPlaceholders(): String = targetIssueOrgs.joinToString(",") { "?" }

    private fun withDatabase(block: (SQLiteDatabase) -> Unit) {
        if (!databaseFile.exists()) {
            return
        }
        SQLiteDatabase.openDatabase(databaseFile.path, null, SQLiteDatabase.OPEN_READONLY).use(block)
    }

    /**
     * Reads pages of [pageSize] editions (all at once when null) as they are asked for.
     */
    private class DatabasePaginator(
        private val pageSize: Int?,
        private val readPage: suspend (limit: Int?, offset: Int) -> List<Edition>,
    ) : Paginator {
        private var offset = 0
        private var isAtEnd = false

        override fun next(callback: (List<Edition>) -> Unit) {
            launchWithOuterScope(Scopes.main) {
                val page = if (isAtEnd) emptyList() else readPage(pageSize, offset)
                offset += page.size
                isAtEnd = pageSize == null || page.size < pageSize
                callback(page)
            }
        }
    }
}
