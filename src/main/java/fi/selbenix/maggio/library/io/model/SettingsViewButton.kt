package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A button of an extra settings group: an external [url], an asset pack page [asset] or account
 * deletion through [urlTemplate].
 */
data class SettingsViewButton(
    @SerializedName("type") val type: Type,
    @SerializedName("title") val title: String,
    @SerializedName("url") val url: String?,
    @SerializedName("asset") val asset: String?,
    @SerializedName("url_template") val urlTemplate: String?,
    @SerializedName("logged_in_only") val loggedInOnly: Boolean,
) {
    enum class Type {
        @SerializedName("unknown") UNKNOWN,
        @SerializedName("external_url") EXTERNAL_URL,
        @SerializedName("html_asset") HTML_ASSET,
        @SerializedName("delete_account") DELETE_ACCOUNT,
    }
}
