package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/**
 * One tab: a news feed ([newsFeedConfig]) or an editions product ([mainProductTags]).
 * [analyticsData] is a JSON object in a string.
 */
data class TabConfiguration(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("name") val name: String?,
    @SerializedName("analytics_data") val analyticsData: String?,
    @SerializedName("main_product_tags") val mainProductTags: List<String>?,
    @SerializedName("news_feed") val newsFeedConfig: NewsFeedClientConfiguration?,
)
