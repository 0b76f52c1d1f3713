/*
 * Carries one editorial pick as Gson reads it, with each property bound to its snake_case JSON key
 * by a SerializedName annotation.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

data class EditorialPick(
    @SerializedName("headline")
    val headline: String,
    @SerializedName("banner")
    val banner: String,
    @SerializedName("maggio_guid")
    val maggioGuid: String,
    @SerializedName("page_number")
    val pageNumber: Int,
    @SerializedName("image_url")
    val imageUrl: String
)
