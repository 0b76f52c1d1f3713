/*
 * Updates every configured news feed and signals completion through a stored timestamp that
 * observers watch. The updater counts down once per feed; when the last completion arrives, it
 * writes the time and calls back. The observer registers a preference listener that reacts to
 * writes of that key.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared preference key written by the updater and watched by the observer.
 */
internal const val NEWS_FEEDS_UPDATED_AT_KEY = "news_feeds_updated_at"

/**
 * Updates the feed of every news tab of the app config; when all have answered, records the time
 * in [sharedPreferences] (which [NewsFeedsUpdatesObserver] watches) and calls the completion.
 */
class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences,
) {
    fun updateNewsFeeds(completion: () -> Unit) {
        val factory = Provider.async?.newsFeedProviderFactory
        val configs = userProfile.tabConfigurations?.mapNotNull { it.newsFeedConfig }.orEmpty()
        // Without a factory or any feed configuration, the completion runs at once and no time is
        // recorded.
        if (factory == null || configs.isEmpty()) {
            completion()
            return
        }
        // Completions may arrive on other threads, hence the atomic counter. For example, with
        // three feeds, the third completion records the time whether or not that update worked.
        val remaining = AtomicInteger(configs.size)
        configs.forEach { config ->
            factory.getNewsFeedProvider(config).update {
                if (remaining.decrementAndGet() == 0) {
                    sharedPreferences.edit().putLong(NEWS_FEEDS_UPDATED_AT_KEY, System.currentTimeMillis()).apply()
                    completion()
                }
            }
        }
    }
}

/** Tells its listener each time [NewsFeedsUpdater] has finished an update. */
class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences,
) {
    /**
     * Kept so that stop() can unregister it; SharedPreferences holds listeners weakly, so this
     * reference also keeps the listener alive.
     */
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    val lastUpdateTime: Long
        get() = sharedPreferences.getLong(NEWS_FEEDS_UPDATED_AT_KEY, 0L)

    fun start(listener: () -> Unit) {
        // Stopping first means a second start leaves only the new listener registered.
        stop()
        // The listener fires only for this key and only while an app config is loaded.
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == NEWS_FEEDS_UPDATED_AT_KEY && userProfile.appConfig != null) listener()
        }
        this.preferenceListener = preferenceListener
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    fun stop() {
        preferenceListener?.let { sharedPreferences.unregisterOnSharedPreferenceChangeListener(it) }
        preferenceListener = null
    }
}
