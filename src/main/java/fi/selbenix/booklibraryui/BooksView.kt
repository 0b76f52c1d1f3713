package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.PodcastIdentifier

/**
 * A screen of the library that the host can open.
 */
sealed class BooksView {
    class PodcastSeries(val identifier: PodcastIdentifier.FeedUrl) : BooksView()

    sealed class Detail : BooksView() {
        class Book(val id: String) : Detail()
        class PodcastEpisode(val identifier: PodcastIdentifier.EpisodeRssId) : Detail()
    }
}
