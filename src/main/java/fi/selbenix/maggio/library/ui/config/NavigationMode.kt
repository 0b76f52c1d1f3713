package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

/**
 * How the app moves between its sections: [WITH_BUTTONS] puts the sections in the top bar's
 * buttons; [AUTO] leaves it to the screen.
 */
enum class NavigationMode {
    @SerializedName("auto") AUTO,
    @SerializedName("with_buttons") WITH_BUTTONS,
}
