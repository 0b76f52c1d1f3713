package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

/**
 * Where the app logo sits in the top bar.
 */
enum class AppLogoPosition {
    @SerializedName("left") LEFT,
    @SerializedName("center") CENTER,
}
