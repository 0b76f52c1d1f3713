/*
 * Hands the "podcast-feed-url" extra to the podcast series callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentPodcastSeriesOpener(
    private val callback: (PodcastSeriesUrl) -> Unit
) {
    fun intentContainsPodcastSeries(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.containsKey("podcast-feed-url")
    }

    /**
     * A key present with a null or non-String value passes the check, but it returns here without
     * calling back.
     */
    fun openPodcastSeries(intent: Intent) {
        val podcastSeriesUrl = intent.extras?.getString("podcast-feed-url") ?: return
        callback(podcastSeriesUrl)
    }
}
