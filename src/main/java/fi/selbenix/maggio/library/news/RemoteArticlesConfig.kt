/*
 * Gson-read settings for remote single articles: the download base URL, and an optional display
 * JSON that is handed to articlesDisplayConfiguration on every read, even when it is null.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration

data class RemoteArticlesConfig(
    @SerializedName("download_base_url") val remoteArticlesDownloadBaseUrl: String,
    @SerializedName("single_article_display_configuration")
    private val singleArticleDisplayJson: ArticlesDisplayJson? = null,
) {
    /** How a single remote article is shown; the swiper needs one. */
    val singleArticleDisplayConfiguration: NewsArticlesDisplayConfiguration
        get() = articlesDisplayConfiguration(singleArticleDisplayJson)
}
