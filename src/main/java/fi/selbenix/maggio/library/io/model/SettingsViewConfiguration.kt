/*
 * Gson model of the settings screen's appconfig section, read by the @SerializedName keys. The
 * nested classes hold the per-name display maps, the screen colors and each extra group with its
 * SettingsViewButton list.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

/**
 * The settings screen's look ([displayConfig], keyed by toggle and button name) and its extra
 * button groups.
 */
data class SettingsViewConfiguration(
    @SerializedName("display_config") val displayConfig: DisplayConfig?,
    @SerializedName("extra_groups") val extraGroups: List<ExtraGroup>?,
) {
    /**
     * Every part is declared nullable, so a config may give only toggles, only buttons, only
     * colors or only a font.
     */
    data class DisplayConfig(
        @SerializedName("toggles") val toggles: Map<String, ToggleDisplayConfig>?,
        @SerializedName("buttons") val buttons: Map<String, ButtonDisplayConfig>?,
        @SerializedName("colors") val colors: Colors?,
        @SerializedName("groups_title_font") val groupsTitleFont: FontConfig?,
    )

    /**
     * The style of one toggle, found in DisplayConfig.toggles under the toggle's name; both font
     * and selection color are declared required.
     */
    data class ToggleDisplayConfig(
        @SerializedName("font") val font: FontConfig,
        @SerializedName("selection_color") val selectionColor: ColorGroup,
    )

    /**
     * Background, group title and help text colors may be left out, but the groups' background and
     * border are declared non-null.
     */
    data class Colors(
        @SerializedName("background") val background: ColorGroup?,
        @SerializedName("groups_title") val groupsTitle: ColorGroup?,
        @SerializedName("help_text") val helpText: ColorGroup?,
        @SerializedName("groups_background") val groupsBackground: ColorGroup,
        @SerializedName("groups_border") val groupsBorder: ColorGroup,
    )

    /**
     * A titled or untitled group of buttons with its own optional ButtonDisplayConfig.
     */
    data class ExtraGroup(
        @SerializedName("title") val title: String?,
        @SerializedName("buttons") val buttons: List<SettingsViewButton>,
        @SerializedName("button_display_config") val buttonDisplayConfig: ButtonDisplayConfig?,
    )
}
