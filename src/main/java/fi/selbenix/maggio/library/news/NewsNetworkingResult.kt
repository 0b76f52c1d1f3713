package fi.selbenix.maggio.library.news

import java.io.InputStream

/** The outcome of fetching an article's HTML or one of its assets. */
sealed class NewsNetworkingResult {
    class Ok(val mimeType: String, val content: InputStream) : NewsNetworkingResult()

    /** The content was fetched but could not be read or used. */
    class ContentError(val error: Throwable) : NewsNetworkingResult()

    /** The download failed before any HTTP answer. */
    class DownloadError(val error: Throwable) : NewsNetworkingResult()

    /** The server answered with a status other than 2xx. */
    class HttpError(val statusCode: Int) : NewsNetworkingResult()
}

/** An article's description as fetched. */
data class NewsNetworkingArticleData(
    val article: NewsArticleFeedArticle,
)
