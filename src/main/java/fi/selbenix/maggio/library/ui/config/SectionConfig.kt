package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

/**
 * The top bar title of an article opened from a section front: with [showLogo], the app logo.
 */
data class SectionConfig(
    @SerializedName("show_logo") val showLogo: Boolean,
)
