package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

private const val LAST_VACUUM_KEY = "news_cache_last_vacuum"
private val VACUUM_INTERVAL = TimeUnit.DAYS.toMillis(1)
private val MAXIMUM_ENTRY_AGE = TimeUnit.DAYS.toMillis(14)

/**
 * At most once a day (the time is kept in [sharedPreferences]), drops news cache entries older
 * than two weeks and compacts the database, off the calling thread.
 */
fun vacuumNewsCache(sharedPreferences: SharedPreferences) {
    val now = System.currentTimeMillis()
    if (now - sharedPreferences.getLong(LAST_VACUUM_KEY, 0L) < VACUUM_INTERVAL) return
    val cache = Provider.newsCache.get() ?: return
    sharedPreferences.edit().putLong(LAST_VACUUM_KEY, now).apply()
    thread(name = "news-cache-vacuum") {
        try {
            cache.removeOlderThan(MAXIMUM_ENTRY_AGE, now)
        } catch (e: Exception) {
            Log.warn("News cache vacuum failed: $e")
        }
    }
}

/** The image size cached for offline use: the screen's longer side in both directions. */
fun Context.maxScreenSizeForNewsCache(): IntSize {
    val resolution = Helpers.getDisplayResolution(this)
    val side = maxOf(resolution.width, resolution.height)
    return IntSize(side, side)
}
