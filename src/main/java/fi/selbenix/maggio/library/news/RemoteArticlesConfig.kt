package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration

data class RemoteArticlesConfig(
    @SerializedName("download_base_url") val remoteArticlesDownloadBaseUrl: String,
    @SerializedName("single_article_display_configuration")
    val singleArticleDisplayConfiguration: NewsArticlesDisplayConfiguration? = null,
)
