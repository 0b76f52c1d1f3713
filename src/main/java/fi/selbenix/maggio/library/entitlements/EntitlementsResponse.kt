/*
 * Gson model of an entitlements reply: a token string plus optional, loosely typed analytics and
 * ad maps.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName

data class EntitlementsResponse(
    @SerializedName("token") val token: String,
    @SerializedName("analytics_data") val analyticsData: Map<*, *>?,
    @SerializedName("ad_data") val adData: Map<*, *>?
)
