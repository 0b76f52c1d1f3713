package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * The texts of the settings item that reopens the privacy consent dialog.
 */
data class ConsentUIConfig(
    @SerializedName("title") val title: String,
    @SerializedName("change_button_title") val changeButtonTitle: String,
)
