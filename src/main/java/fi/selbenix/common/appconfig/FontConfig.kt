/*
 * A font name and size, mapped from JSON by Gson.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

data class FontConfig(
    @SerializedName("name") val name: String,
    @SerializedName("size") val size: Float,
)
