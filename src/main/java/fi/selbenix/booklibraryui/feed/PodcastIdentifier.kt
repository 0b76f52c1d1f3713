package fi.selbenix.booklibraryui.feed

/**
 * Names a podcast series by its feed URL, or an episode by its RSS id (the item's guid).
 */
sealed class PodcastIdentifier {
    data class FeedUrl(val url: String) : PodcastIdentifier()
    data class EpisodeRssId(val id: String) : PodcastIdentifier()
}
