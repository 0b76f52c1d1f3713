/*
 * Describes the kinds of rows on the settings screen as a closed set of data classes. Each
 * subclass fixes its itemType through the constructor, so code can switch on the type without
 * instance checks, and rows compare by value.
 */
package fi.selbenix.maggio.library.ui

import android.text.SpannableString

sealed class SettingsViewModelItem(val itemType: SettingsItemType) {
    data class AppVersion(
        val text: SpannableString,
        val button: SettingsButton.AppVersion = SettingsButton.AppVersion(),
    ) : SettingsViewModelItem(SettingsItemType.APP_VERSION)

    data class Toggle(
        val title: String,
        val description: String,
        val toggleStrings: List<String>,
        val selectedIndex: Int,
        val toggleType: ToggleType,
        val uiConfig: UiConfig? = null,
    ) : SettingsViewModelItem(SettingsItemType.TOGGLE)

    data class ButtonGroup(
        val title: String?,
        val items: List<SettingsButtonItem>,
        val description: String?,
        val uiConfig: UiConfig? = null,
    ) : SettingsViewModelItem(SettingsItemType.BUTTON_GROUP)
}
