package fi.selbenix.maggio.library.news.cache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps fetched news content (article descriptions, HTML, assets and images) by URL, so articles
 * open offline. Database work runs on the IO dispatcher.
 */
class NewsCache(private val database: NewsCacheDatabase) {

    class CachedAsset(val data: ByteArray, val mimeType: String? = null)

    /** Opens (and creates) the database. */
    fun create() {
        database.open()
    }

    suspend fun asset(url: String): CachedAsset? = withContext(Dispatchers.IO) {
        database.read(url)?.let { CachedAsset(it.data, it.mimeType) }
    }

    fun assetBlocking(url: String): CachedAsset? = database.read(url)?.let { CachedAsset(it.data, it.mimeType) }

    suspend fun contains(url: String): Boolean = withContext(Dispatchers.IO) { database.contains(url) }

    fun store(url: String, mimeType: String?, data: ByteArray) {
        database.write(url, mimeType, data, System.currentTimeMillis())
    }

    suspend fun sizeBytes(): Long = withContext(Dispatchers.IO) { database.sizeBytes() }

    suspend fun deleteAll() = withContext(Dispatchers.IO) {
        database.deleteAll()
        database.vacuum()
    }

    /** Drops entries stored more than [maximumAgeMillis] ago and compacts the file. */
    fun removeOlderThan(maximumAgeMillis: Long, now: Long = System.currentTimeMillis()) {
        database.deleteOlderThan(now - maximumAgeMillis)
        database.vacuum()
    }
}
