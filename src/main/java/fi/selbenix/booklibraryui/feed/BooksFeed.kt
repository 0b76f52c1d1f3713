/*
 * Reads the library's catalogue from JSON, either fetched over HTTP by download or given as text
 * to parse, and answers lookups on it. download only handles the connection and hands the body to
 * parse, which maps the "books" and "podcasts" arrays, and each podcast's "episodes", into the
 * nested classes. A missing array becomes an empty list, but a missing required key makes org.json
 * throw JSONException, so one bad entry fails the whole feed. The lookup methods scan the lists in
 * order and return the first match.
 */
package fi.selbenix.booklibraryui.feed

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The library's content: the books and podcast series the feed lists.
 */
class BooksFeed(val books: List<Book>, val podcasts: List<Podcast>) {
    /**
     * Only id and title are required by parse; the other strings may be null, and featured is
     * false when the key is absent.
     */
    class Book(
        val id: String,
        val title: String,
        val author: String?,
        val description: String?,
        val coverUrl: String?,
        val featured: Boolean,
    )

    /**
     * Only feedUrl and title are required by parse; episodes is empty when the podcast has no
     * "episodes" array.
     */
    class Podcast(
        val feedUrl: String,
        val title: String,
        val author: String?,
        val description: String?,
        val coverUrl: String?,
        val featured: Boolean,
        val episodes: List<Episode>,
    )

    class Episode(val rssId: String, val title: String, val published: String?, val description: String?)

    /**
     * Linear scan; if ids repeat, the earliest book in feed order wins, and null means no match.
     */
    fun book(id: String): Book? = books.firstOrNull { it.id == id }

    fun podcast(feedUrl: String): Podcast? = podcasts.firstOrNull { it.feedUrl == feedUrl }

    /**
     * Searches podcast by podcast, so when two series share an RSS id the earlier series and its
     * episode are returned as the pair.
     */
    fun episode(rssId: String): Pair<Podcast, Episode>? =
        podcasts.firstNotNullOfOrNull { podcast -> podcast.episodes.firstOrNull { it.rssId == rssId }?.let { podcast to it } }

    companion object {
        /**
         * Reads the feed at [url] (blocking), sending [token] as a bearer token when there is one.
         */
        fun download(url: URL, token: String?): BooksFeed {
            val connection = url.openConnection() as HttpURLConnection
            try {
                // No header is set for a null token, so the feed is requested without
                // authorization.
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                val status = connection.responseCode
                // Any status but 200, including other 2xx codes, throws IllegalStateException
                // before the body is read.
                check(status == HttpURLConnection.HTTP_OK) { "Books feed $url answered $status" }
                // The whole body is read into memory as one string; use closes the reader even if
                // parse throws.
                return parse(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // Runs on success and on any throw, so the connection is released either way.
                connection.disconnect()
            }
        }

        fun parse(json: String): BooksFeed {
            val root = JSONObject(json)
            val books = root.optJSONArray("books").objects().map {
                Book(
                    id = it.getString("id"),
                    title = it.getString("title"),
                    author = it.optStringOrNull("author"),
                    description = it.optStringOrNull("description"),
                    coverUrl = it.optStringOrNull("cover_url"),
                    featured = it.optBoolean("featured"),
                )
            }
            val podcasts = root.optJSONArray("podcasts").objects().map { podcast ->
                Podcast(
                    feedUrl = podcast.getString("feed_url"),
                    title = podcast.getString("title"),
                    author = podcast.optStringOrNull("author"),
                    description = podcast.optStringOrNull("description"),
                    coverUrl = podcast.optStringOrNull("cover_url"),
                    featured = podcast.optBoolean("featured"),
                    episodes = podcast.optJSONArray("episodes").objects().map {
                        Episode(
                            rssId = it.getString("rss_id"),
                            title = it.getString("title"),
                            published = it.optStringOrNull("published"),
                            description = it.optStringOrNull("description"),
                        )
                    },
                )
            }
            return BooksFeed(books, podcasts)
        }

        /**
         * A missing or null array gives an empty list; getJSONObject throws if an element is not
         * an object.
         */
        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

        /**
         * isNull is true for a missing key and for JSON null alike, so both give null rather than
         * the text "null"; a non-string value is turned into text, e.g. 42 becomes "42".
         */
        private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)
    }
}
