/*
 * Holds the review dialog texts read by Gson. The title may contain an {{appname}} placeholder.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

public data class ReviewPromptTextConfig(
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String,
    @SerializedName("yes_text") val yesText: String,
    @SerializedName("no_text") val noText: String
)
