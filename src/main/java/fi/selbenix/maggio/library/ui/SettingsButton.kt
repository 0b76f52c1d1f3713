package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList
import android.graphics.Typeface

/**
 * An entry of a settings button group: a button, or the progress row of the news download.
 */
sealed interface SettingsButtonItem

/**
 * The news download progress in percent, with the button that cancels it.
 */
data class SettingsButtonProgress(
    val percent: Int,
    val cancelButton: SettingsButton.CancelNewsDownload,
) : SettingsButtonItem

/**
 * The settings screen's buttons, one subclass per action. [goalText] is the button's label;
 * [enabled] is false while the button's action is under way, which disables the button.
 */
sealed class SettingsButton(
    open val goalText: String,
    open val uiConfig: ButtonUiConfig?,
    open val enabled: Boolean = true,
) : SettingsButtonItem {
    class AppVersion : SettingsButton("", null)
    data class SignIn(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class SignOut(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class Register(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class RestorePurchases(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class ManagePushNotifications(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class ManagePrivacyPolicyConsent(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class DisplaySettings(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class SendDebugInfo(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class ShowDebugInfo(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class OpenDevelopmentScreen(override val goalText: String, override val uiConfig: ButtonUiConfig) : SettingsButton(goalText, uiConfig)
    data class StartOfflineNewsDownload(override val goalText: String, override val uiConfig: ButtonUiConfig, override val enabled: Boolean) : SettingsButton(goalText, uiConfig, enabled)
    data class DeleteNewsCache(override val goalText: String, override val uiConfig: ButtonUiConfig, override val enabled: Boolean) : SettingsButton(goalText, uiConfig, enabled)
    data class CancelNewsDownload(override val goalText: String, override val uiConfig: ButtonUiConfig, override val enabled: Boolean) : SettingsButton(goalText, uiConfig, enabled)
    data class ExternalUrl(override val goalText: String, override val uiConfig: ButtonUiConfig, val url: String) : SettingsButton(goalText, uiConfig)
    data class Asset(override val goalText: String, override val uiConfig: ButtonUiConfig, val asset: String) : SettingsButton(goalText, uiConfig)
    data class DeleteAccount(override val goalText: String, override val uiConfig: ButtonUiConfig, val urlTemplate: String) : SettingsButton(goalText, uiConfig)
}

/**
 * How a settings button looks.
 */
data class ButtonUiConfig(
    val font: UiConfig.Font,
    val filledButtonTextColor: ColorStateList,
    val filledButtonBackground: SettingsBackgroundConfig,
    val allCaps: Boolean,
)

/**
 * The settings screen's look; a null value keeps the layout's own.
 */
data class UiConfig(
    val font: Font?,
    val colorPrimary: Int?,
    val colorSecondary: Int?,
    val groupBackground: SettingsBackgroundConfig?,
    val toggleFont: Font?,
    val colorAccent: Int?,
) {
    data class Font(val fontTypeface: Typeface?, val fontSizeSp: Float)
}

enum class SettingsItemType {
    APP_VERSION,
    TOGGLE,
    BUTTON_GROUP,
}

/**
 * What a settings toggle chooses.
 */
enum class ToggleType {
    STORAGE_SELECTION,
}

/**
 * The settings screen: its groups in screen order, its background and the look of groups that
 * have none of their own.
 */
class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColorGroup: fi.selbenix.common.appconfig.ColorGroup?,
    val defaultUiConfig: UiConfig,
)

sealed class SettingsViewModelResult {
    abstract val viewModel: SettingsViewModel

    data class New(override val viewModel: SettingsViewModel) : SettingsViewModelResult()

    data class Updated(override val viewModel: SettingsViewModel, val changedIndexes: List<Int>) : SettingsViewModelResult()
}
