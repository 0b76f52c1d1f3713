package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The top bar of the app's screens: its title, the buttons it may show and the section buttons of
 * the front. A missing button config hides that button.
 */
data class TopBarConfig(
    @SerializedName("title") val titleConfig: TitleConfig?,
    @SerializedName("share_article") val shareArticleConfig: ButtonConfig?,
    @SerializedName("bookmark") val bookmarkConfig: ButtonConfig?,
    @SerializedName("downloads") val downloadsConfig: ButtonConfig?,
    @SerializedName("front_section_buttons") val frontSectionButtons: List<String>?,
    @SerializedName("background_color") val backgroundColor: ColorGroup?,
    @SerializedName("tint_color") val tintColor: ColorGroup?,
) {
    data class ButtonConfig(
        @SerializedName("title") val title: String?,
    )
}

/**
 * The labels of the front section buttons the top bar shows.
 */
fun frontSectionButtons(topBarConfig: TopBarConfig?): List<String> = topBarConfig?.frontSectionButtons.orEmpty()
