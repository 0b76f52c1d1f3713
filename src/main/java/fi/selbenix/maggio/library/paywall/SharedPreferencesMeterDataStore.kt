/*
 * Keeps a paywall meter's period start and its used ids in a private preferences file, each
 * property reading or writing its own key on every access.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import androidx.core.content.edit

/**
 * The meter's period start and the publisher ids of the free articles used in it.
 */
class SharedPreferencesMeterDataStore(context: Context) {
    private val preferences = context.getSharedPreferences("news_paywall_meter", Context.MODE_PRIVATE)

    var periodStart: Long
        get() = preferences.getLong(KEY_PERIOD_START, 0L)
        set(value) = preferences.edit { putLong(KEY_PERIOD_START, value) }

    /**
     * An unset key reads as an empty set, and the result is a copy of the stored set.
     */
    var usedArticles: Set<String>
        get() = preferences.getStringSet(KEY_USED_ARTICLES, null)?.toSet().orEmpty()
        set(value) = preferences.edit { putStringSet(KEY_USED_ARTICLES, value) }

    /**
     * Empties the whole file, so periodStart then reads 0 and usedArticles reads empty.
     */
    fun clear() = preferences.edit { clear() }

    private companion object {
        const val KEY_PERIOD_START = "period_start"
        const val KEY_USED_ARTICLES = "used_articles"
    }
}
