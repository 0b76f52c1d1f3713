/*
 * Opens one SQLite handle lazily, on a file or in memory, and reuses it. Every method is
 * synchronized and calls open first, so the table exists before any query and no two calls on one
 * instance overlap.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * The news cache's SQLite store: one row per cached URL (article JSON, article HTML, article
 * assets, images), with its MIME type, bytes and the time it was stored.
 */
class NewsCacheDatabase(private val location: Location) {

    sealed class Location {
        data class DatabaseFile(val file: File) : Location()
        object InMemory : Location()
    }

    class Row(val mimeType: String?, val data: ByteArray, val cachedAt: Long)

    private var db: SQLiteDatabase? = null

    @Synchronized
    fun open(): SQLiteDatabase {
        // Later calls reuse the first handle, so the table is created once per instance.
        db?.let { return it }
        val database = when (location) {
            is Location.DatabaseFile -> {
                // Parent directories are made so a database in a new directory can be created.
                location.file.parentFile?.mkdirs()
                SQLiteDatabase.openOrCreateDatabase(location.file, null)
            }
            // A null path gives an in-memory database, which is lost when the process ends.
            Location.InMemory -> SQLiteDatabase.create(null)
        }
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS entries (url TEXT PRIMARY KEY NOT NULL, mime_type TEXT, " +
                "data BLOB NOT NULL, cached_at INTEGER NOT NULL)"
        )
        db = database
        return database
    }

    @Synchronized
    fun read(url: String): Row? =
        open().rawQuery("SELECT mime_type, data, cached_at FROM entries WHERE url = ?", arrayOf(url)).use {
            if (it.moveToFirst()) Row(it.getString(0), it.getBlob(1), it.getLong(2)) else null
        }

    @Synchronized
    fun contains(url: String): Boolean =
        open().rawQuery("SELECT 1 FROM entries WHERE url = ?", arrayOf(url)).use { it.moveToFirst() }

    @Synchronized
    fun write(url: String, mimeType: String?, data: ByteArray, cachedAt: Long) {
        val values = ContentValues().apply {
            put("url", url)
            put("mime_type", mimeType)
            put("data", data)
            put("cached_at", cachedAt)
        }
        // REPLACE makes a repeated URL overwrite its row, cached_at included, so age counts from
        // the latest store.
        open().insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deletes rows strictly older than the cutoff and returns how many were deleted. With a cutoff
     * of 1000, a row stored at 1000 stays.
     */
    @Synchronized
    fun deleteOlderThan(cutoff: Long): Int =
        open().delete("entries", "cached_at < ?", arrayOf(cutoff.toString()))

    @Synchronized
    fun deleteAll() {
        open().delete("entries", null, null)
    }

    /**
     * Counts blob bytes only. COALESCE turns the NULL sum of an empty table into 0.
     */
    @Synchronized
    fun sizeBytes(): Long =
        open().rawQuery("SELECT COALESCE(SUM(LENGTH(data)), 0) FROM entries", null).use {
            if (it.moveToFirst()) it.getLong(0) else 0L
        }

    @Synchronized
    fun vacuum() {
        // Rebuilds the file so space freed by deletes is given back.
        open().execSQL("VACUUM")
    }
}
