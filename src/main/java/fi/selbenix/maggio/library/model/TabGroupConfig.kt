package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * A named group of tabs, listed by their identifiers in [tabs].
 */
data class TabGroupConfig(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: Type?,
    @SerializedName("tabs") val tabs: List<String>,
) {
    enum class Type {
        @SerializedName("editable_feed") EDITABLE_FEED,
    }

    fun hasTabId(tabId: String): Boolean = tabs.contains(tabId)
}
