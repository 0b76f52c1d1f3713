package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.UUID

/**
 * An article as the remote article server describes it (its `article.json`): what the reader,
 * the paywall, sharing and analytics need besides the HTML. [rawValues] holds the whole JSON object.
 */
data class NewsArticleFeedArticle(
    @SerializedName("publisher_id") val publisherId: String,
    @SerializedName("title") val title: String? = null,
    @SerializedName("share_link_url") val shareLinkUrl: String? = null,
    @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("analytics_data") val analyticsData: String? = null,
    @SerializedName("access_entitlements") val accessEntitlements: List<String>? = null,
    @SerializedName("metered") val metered: Boolean? = null,
    @SerializedName("prefers_overlay_paywall") val prefersOverlayPaywall: Boolean = false,
    @Transient val rawValues: Map<String, Any?>? = null,
) {
    /** A stable id of the article, the same for every copy of it. */
    fun uuid(): UUID = UUID.nameUUIDFromBytes(publisherId.toByteArray(Charsets.UTF_8))
}
