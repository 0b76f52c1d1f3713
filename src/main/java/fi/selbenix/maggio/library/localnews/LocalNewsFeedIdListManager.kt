package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences

/** The ids of the local news feeds the user follows, kept in [preferences]. */
class LocalNewsFeedIdListManager(private val preferences: SharedPreferences) {
    val ids: List<String>
        get() = preferences.getStringSet(KEY, null)?.sorted() ?: emptyList()

    private companion object {
        const val KEY = "local_news_feed_ids"
    }
}
