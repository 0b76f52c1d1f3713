package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

/**
 * How a feed is merged with other data: the documents at [urls] are downloaded and passed, with
 * the feed, to the `merge` function of the asset-pack script [jsAsset].
 */
data class NewsFeedMergeConfiguration(
    @SerializedName("urls") val urls: List<String> = emptyList(),
    @SerializedName("js_asset") val jsAsset: String,
)
