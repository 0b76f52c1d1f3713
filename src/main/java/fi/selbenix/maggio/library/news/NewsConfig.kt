package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * The news scripts ([feedFilterFunctionJs] filters feeds, [universalLinkParserJs] parses links),
 * the base URL of section links and where single articles are downloaded from.
 */
data class NewsConfig(
    @SerializedName("feed_filter_function_js") val feedFilterFunctionJs: String?,
    @SerializedName("universal_link_parser_js") val universalLinkParserJs: String?,
    @SerializedName("section_base_url") val sectionBaseUrl: String?,
    @SerializedName("remote_articles") val remoteArticlesConfig: RemoteArticlesConfig?,
    @SerializedName("asjs") val asjs: String? = null,
    @SerializedName("article_view_top_bar_scroll_behavior")
    val articleViewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior? = null,
)
