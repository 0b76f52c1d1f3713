package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

/**
 * Where a tab's news feed is downloaded from.
 */
data class NewsFeedClientConfiguration(
    @SerializedName("url") val url: String,
    @SerializedName("merge") val mergeConfig: NewsFeedMergeConfiguration? = null,
    @SerializedName("trigger_refresh_on_store_keys") val triggerRefreshOnStoreKeys: Set<String>? = null,
)
