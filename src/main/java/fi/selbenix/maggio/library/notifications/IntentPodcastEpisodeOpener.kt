/*
 * Hands the "podcast-episode-id" extra to the episode callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentPodcastEpisodeOpener(
        private val callback: (PodcastEpisodeId) -> Unit
) {
    fun intentContainsPodcastEpisode(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.containsKey("podcast-episode-id")
    }

    /**
     * The check tests only key presence; a null or non-String value passes it, then getString
     * yields null and the callback is skipped.
     */
    fun openPodcastEpisode(intent: Intent) {
        val podcastEpisodeId = intent.extras?.getString("podcast-episode-id") ?: return
        callback(podcastEpisodeId)
    }
}
