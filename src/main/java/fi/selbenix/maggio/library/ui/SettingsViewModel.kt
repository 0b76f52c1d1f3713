/*
 * Builds the settings screen's view model as an ordered list of items (button groups, a storage
 * toggle and a version label) from the user profile, login state and news cache status.
 * createSettingsViewModel first tries to patch an existing model in place when only the news
 * download progress changed, returning Updated with the changed index. Otherwise it calls each
 * item builder in a fixed order, skips those that return null, and returns New. Button styling
 * comes from buttonUiConfig, which uses a per-position display config from the settings view
 * configuration when one exists and otherwise falls back to the app-wide colors. The storage
 * toggle reads free space on the file system executor, which is why it and the top-level builder
 * are suspending.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.UiStringHelper
import java.io.File
import java.util.Locale
import kotlin.NoWhenBranchMatchedException
import kotlin.math.roundToInt

/**
 * Returns one label with the version on the first line and the legal notices text on the second.
 * If the package info lookup throws NameNotFoundException, the error is logged and the item is
 * left out.
 */
private fun appVersionItem(context: Context): SettingsViewModelItem.AppVersion? {
    return try {
        val packageInfo = AndroidVersionUtils.packageInfo(context)
        val versionName = packageInfo.versionName

        val legalLabel = context.getString(R.string.ui_legal_notices)
        val label = SpannableString("Version $versionName\n$legalLabel")
        // The span starts one character before the legal label, at the newline, and runs to the
        // end. Example: versionName "1.2" and label "Legal" give "Version 1.2\nLegal" (length 17),
        // so the span is 17 - 5 - 1 = 11 to 17.
        label.setSpan(
            UnderlineSpan(),
            label.length - legalLabel.length - 1,
            label.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        SettingsViewModelItem.AppVersion(text = label)
    } catch (e: PackageManager.NameNotFoundException) {
        Log.error(e)
        null
    }
}

/**
 * Returns null when login is disabled for the profile. A logged-in user gets a group titled with
 * the user name and one sign-out button. Anyone else gets a sign-in button, plus a register button
 * when a registration URL is configured.
 */
private fun signInOrOutItem(
    context: Context,
    profile: UserProfile,
    loginStateProvider: LoginStateProvider?,
): SettingsViewModelItem.ButtonGroup? {
    if (!profile.isUserLoginEnabled) {
        return null
    }

    // A null provider counts as logged out, because the safe call yields null and null is not
    // equal to true. The smart cast from this check lets the next line read userName without a
    // null check.
    if (loginStateProvider?.isUserLoggedIn == true) {
        val title = loginStateProvider.userName
        // The sign-out button is styled from the "sign_in" position, so it shares its display
        // config with the sign-in button.
        val buttons = listOf(
            SettingsButton.SignOut(
                goalText = context.getString(R.string.ui_sign_out_button_title),
                uiConfig = buttonUiConfig("sign_in", context, profile),
            )
        )
        return SettingsViewModelItem.ButtonGroup(title, buttons, null)
    }

    val title = UiStringHelper.getSignInTitle(context, profile)
    val buttons = mutableListOf<SettingsButton>(
        SettingsButton.SignIn(
            goalText = context.getString(R.string.ui_sign_in_button_title),
            uiConfig = buttonUiConfig("sign_in", context, profile),
        )
    )
    // Registration is offered only when the app config carries a registration URL. The URL itself
    // is not stored on the button.
    if (profile.appConfig?.registrationUrl != null) {
        buttons.add(
            SettingsButton.Register(
                goalText = context.getString(R.string.ui_register_button_title),
                uiConfig = buttonUiConfig("register", context, profile),
            )
        )
    }
    return SettingsViewModelItem.ButtonGroup(title, buttons, null)
}

private fun purchasesItem(
    context: Context,
    profile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // Without in-app purchases enabled there is no purchases card at all.
    if (!profile.isIapEnabled) {
        return null
    }
    return SettingsViewModelItem.ButtonGroup(
        context.getString(R.string.ui_purchases_card_title),
        listOf(
            SettingsButton.RestorePurchases(
                goalText = context.getString(R.string.ui_restore_button_title),
                uiConfig = buttonUiConfig("store", context, profile),
            )
        ),
        null
    )
}

/**
 * Returns null when no SD card files directory exists, so devices without external storage never
 * see the toggle.
 */
private suspend fun dataStorageToggleItem(
    context: Context,
    profile: UserProfile,
    uiConfig: UiConfig
): SettingsViewModelItem.Toggle? {
    // Free space checks touch the file system, so they run on the file system executor
    val freeSpace = withExecutorContext(ExecutorPool.fsExecutor) {
        // Returning null from the lambda makes freeSpace null, which skips the toggle below.
        val externalStorageDir = StorageOption.sdCardFilesDir(context) ?: return@withExecutorContext null

        val freeInternalSpace = formatFreeSpaceInGigabytes(context.filesDir)
        val freeExternalSpace = formatFreeSpaceInGigabytes(externalStorageDir)

        return@withExecutorContext Pair(freeInternalSpace, freeExternalSpace)
    }

    if (freeSpace == null) {
        return null
    }

    val title = context.getString(R.string.ui_data_storage_title)
    // The description is formatted with the internal free space first and the external free space
    // second, both in gigabytes with two decimals.
    val description = context.getString(R.string.ui_data_storage_description, freeSpace.first, freeSpace.second)
    val options = listOf(context.getString(R.string.ui_data_storage_internal), context.getString(R.string.ui_data_storage_external))
    // Options are listed internal then external, and the selected index is the storage location's
    // ordinal. The options order must therefore match the ordinal order of the profile's storage
    // location values.
    val selectedIndex = profile.storageLocation.ordinal

    return SettingsViewModelItem.Toggle(
        title = title,
        description = description,
        toggleStrings = options,
        selectedIndex = selectedIndex,
        toggleType = ToggleType.STORAGE_SELECTION,
        uiConfig = profile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage")
            ?.let {
                uiConfig.copy(
                    toggleFont = UiConfig.Font(typeface(it.font.name), it.font.size),
                    colorAccent = it.selectionColor.colorForCurrentTheme(context),
                )
            }
    )
}

/**
 * Converts free bytes to gigabytes by dividing by 1024 three times. For example, 5368709120 bytes
 * gives "5.00". Locale.US keeps the decimal separator a dot whatever the device locale.
 */
private fun formatFreeSpaceInGigabytes(file: File): String {
    return String.format(
        Locale.US,
        "%.2f",
        file.freeSpace / 1024.0 / 1024.0 / 1024.0
    )
}

private fun pushNotificationsItem(
    context: Context,
    profile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // The card appears only if at least one configured topic has a name.
    if (!hasUserVisibleTopics(profile.pushNotificationsConfiguration)) {
        return null
    }
    return SettingsViewModelItem.ButtonGroup(
        context.getString(R.string.ui_push_notifications_title),
        listOf(
            SettingsButton.ManagePushNotifications(
                goalText = context.getString(R.string.ui_manage_push_notifications),
                uiConfig = buttonUiConfig("push_notification_settings", context, profile),
            )
        ),
        null,
    )
}

private fun privacyPolicyConsentItem(
    context: Context,
    profile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // Inside let, return exits the whole function with the group. The run branch is reached only
    // when consentUIConfig is null. Both the title and the button text come from the consent
    // config, not from string resources.
    profile.appConfig?.consentUIConfig?.let {
        return SettingsViewModelItem.ButtonGroup(
            it.title,
            listOf(
                SettingsButton.ManagePrivacyPolicyConsent(
                    it.changeButtonTitle,
                    buttonUiConfig("privacy_policy_consent", context, profile)
                )
            ), null
        )
    } ?: run {
        return null
    }
}

private fun displaySettingsItem(
    context: Context,
    profile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // Requires both zoom adjustment and the editions SDK to be enabled; see showZoomAdjustToggle.
    if (!showZoomAdjustToggle(profile)) {
        return null
    }
    // This group has no title. It uses the description slot for its explanatory text instead.
    return SettingsViewModelItem.ButtonGroup(
        null,
        listOf(
            SettingsButton.DisplaySettings(
                goalText = context.getString(R.string.ui_display_settings_button_title),
                uiConfig = buttonUiConfig("store", context, profile),
            )
        ),
        context.getString(R.string.ui_display_settings_description)
    )
}

private fun alphaBuildItem(
    context: Context,
    profile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    // All debug buttons are hidden outside alpha builds.
    if (!AlphaBuildSettings.isAlphaBuild()) {
        return null
    }

    val buttons = mutableListOf<SettingsButton>(
        SettingsButton.SendDebugInfo(
            goalText = context.getString(R.string.ui_send_debug_info_button),
            uiConfig = buttonUiConfig("store", context, profile),
        ),
        SettingsButton.ShowDebugInfo(
            goalText = context.getString(R.string.ui_show_debug_info_button),
            uiConfig = buttonUiConfig("store", context, profile),
        )
    )
    // The development screen button is added only when a development screen config is present. It
    // is appended after the two debug info buttons.
    if (profile.appConfig?.settingsDevelopmentScreenConfig != null) {
        buttons.add(
            SettingsButton.OpenDevelopmentScreen(
                goalText = context.getString(R.string.ui_development_tools),
                uiConfig = buttonUiConfig("store", context, profile),
            )
        )
    }

    return SettingsViewModelItem.ButtonGroup(
        context.getString(R.string.ui_alpha_build_settings),
        buttons,
        null
    )
}

/**
 * Returns Updated when the old model can be patched for a news progress change. Otherwise it
 * returns New with every item rebuilt.
 */
suspend fun createSettingsViewModel(
    context: Context,
    profile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    updatedDynamicData: Boolean,
    cachingStatus: SettingsNewsCache.CachingStatus,
    cacheSizeBytes: Long,
    oldViewModel: SettingsViewModel?
): SettingsViewModelResult {

    // Only the dynamic data changed: update the existing view model and return early
    val maybeResult = updatedViewModelFromDynamicData(
        oldViewModel = oldViewModel,
        context = context,
        profile = profile,
        updatedDynamicData = updatedDynamicData,
        cachingStatus = cachingStatus,
        cacheSizeBytes = cacheSizeBytes
    )

    // A non-null result means the old model was patched in place. Nothing else is rebuilt on this
    // path.
    maybeResult?.let {
        return it
    }

    // Computed once. It serves as the base for the storage toggle's config and is stored on the
    // model for the view to use.
    val defaultUiConfig = defaultUiConfig(context, profile.settingsViewConfiguration?.displayConfig, profile.uiConfiguration)
    // The insertion order below is the on-screen order: purchases, sign-in, news download,
    // storage, push notifications, display, consent, extra groups, alpha tools and version last.
    val viewModelItems = mutableListOf<SettingsViewModelItem>()
    purchasesItem(context, profile)?.let { viewModelItems.add(it) }
    signInOrOutItem(context, profile, loginStateProvider)
        ?.let { viewModelItems.add(it) }
    downloadNewsItem(context, profile, cachingStatus, cacheSizeBytes)
        ?.let { viewModelItems.add(it) }
    dataStorageToggleItem(context, profile, defaultUiConfig)
        ?.let { viewModelItems.add(it) }
    pushNotificationsItem(context, profile)?.let { viewModelItems.add(it) }
    displaySettingsItem(context, profile)?.let { viewModelItems.add(it) }
    privacyPolicyConsentItem(context, profile)?.let { viewModelItems.add(it) }
    // Extra groups can contribute several groups, so addAll is used. Groups whose buttons were all
    // filtered out are never added.
    extraGroups(context, profile, loginStateProvider)?.let { viewModelItems.addAll(it) }
    alphaBuildItem(context, profile)?.let { viewModelItems.add(it) }
    appVersionItem(context)?.let { viewModelItems.add(it) }

    return SettingsViewModelResult.New(
        SettingsViewModel(
            items = viewModelItems,
            backgroundColorGroup = profile.settingsViewConfiguration?.displayConfig?.colors?.background,
            defaultUiConfig = defaultUiConfig,
        )
    )
}

/**
 * Returns null to ask for a full rebuild. It patches the old model only when there is one, dynamic
 * data was updated, and the new status is not Inactive.
 */
private fun updatedViewModelFromDynamicData(
    oldViewModel: SettingsViewModel?,
    context: Context,
    profile: UserProfile,
    updatedDynamicData: Boolean,
    cachingStatus: SettingsNewsCache.CachingStatus,
    cacheSizeBytes: Long
): SettingsViewModelResult? {
    if (oldViewModel == null) {
        return null
    }
    // When caching ends and the status becomes Inactive, the start and delete buttons must replace
    // the progress row. A full rebuild handles that change.
    if (!updatedDynamicData || cachingStatus is SettingsNewsCache.CachingStatus.Inactive) {
        return null
    }

    // Locate the news download group that currently shows progress
    val buttonGroupIndex = oldViewModel.items.indexOfFirst { viewModelItem ->
        val buttonGroup = (viewModelItem as? SettingsViewModelItem.ButtonGroup) ?: return@indexOfFirst false
        // Only a group whose first item is a progress row with a CancelNewsDownload button
        // matches. For an empty group, firstOrNull gives null, the safe cast gives null, and the
        // is check is false.
        return@indexOfFirst buttonGroup.items.firstOrNull().let { settingsButtonItem ->
            (settingsButtonItem as? SettingsButtonProgress)?.cancelButton is SettingsButton.CancelNewsDownload
        }
    }

    // Returns -1 when the old model showed the start/delete buttons, for example when caching just
    // began or a delete is running. A full rebuild is then needed.
    if (buttonGroupIndex < 0) {
        return null
    }

    // The existing view model is updated in place
    val mutableItems = oldViewModel.items as MutableList<SettingsViewModelItem>
    val newItem = downloadNewsItem(context, profile, cachingStatus, cacheSizeBytes)
    // If manual caching has since been turned off, downloadNewsItem returns null and the old item
    // stays. The index is still reported as changed.
    newItem?.let { mutableItems[buttonGroupIndex] = it }

    return SettingsViewModelResult.Updated(
        viewModel = oldViewModel,
        changedIndexes = listOf(buttonGroupIndex)
    )
}

fun downloadNewsItem(
    context: Context,
    userProfile: UserProfile,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSizeBytes: Long
): SettingsViewModelItem.ButtonGroup? {
    // Returns null when there is no news cache config or manual caching is off. Callers then omit
    // the news group entirely.
    val newsCacheConfig = userProfile.appConfig?.newsCacheConfig ?: return null
    if (!newsCacheConfig.isManualCachingEnabled) {
        return null
    }

    // Integer division of the Long byte count truncates to whole megabytes. For example, 5500000
    // bytes becomes 5.
    val sizeLabelMegabytes = context.getString(
        R.string.ui_news_download_cache_size,
        newsCacheSizeBytes / 1024 / 1024
    )

    val manualCachingExplanation = newsCacheConfig.manualCachingExplanation
    // With an explanation, the description is the explanation, a blank line, then the size label.
    // trimIndent strips the shared leading indentation and the surrounding blank lines.
    val description = when {
        manualCachingExplanation == null -> sizeLabelMegabytes
        else -> """
                $manualCachingExplanation

                $sizeLabelMegabytes
            """.trimIndent()
    }

    val title = context.getString(R.string.ui_news_download_title)
    // Inactive shows enabled start and delete buttons, and IsDeleting shows the same pair
    // disabled. IsCaching shows a progress row with an enabled cancel button, and IsCancelling
    // shows it with cancel disabled. News buttons always use the app-wide style, not a
    // per-position display config.
    val buttons = when (newsCacheStatus) {
        is SettingsNewsCache.CachingStatus.Inactive -> {
             listOf(
                SettingsButton.StartOfflineNewsDownload(
                    goalText = context.getString(R.string.ui_news_download_start_download),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    enabled = true
                ),
                SettingsButton.DeleteNewsCache(
                    goalText = context.getString(R.string.ui_news_download_delete_cache),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    enabled = true
                )
            )
        }
        is SettingsNewsCache.CachingStatus.IsCaching -> {
            listOf(
                SettingsButtonProgress(
                    percent = (newsCacheStatus.progress * 100.0).roundToInt(),
                    cancelButton = SettingsButton.CancelNewsDownload(
                        goalText = context.getString(R.string.ui_news_download_stop),
                        uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                        enabled = true
                    )
                )
            )
        }
        is SettingsNewsCache.CachingStatus.IsCancelling -> {
            listOf(
                SettingsButtonProgress(
                    percent = (newsCacheStatus.progress * 100.0).roundToInt(),
                    cancelButton = SettingsButton.CancelNewsDownload(
                        goalText = context.getString(R.string.ui_news_download_stop),
                        uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                        enabled = false,
                    )
                )
            )
        }
        is SettingsNewsCache.CachingStatus.IsDeleting -> {
            listOf(
                SettingsButton.StartOfflineNewsDownload(
                    goalText = context.getString(R.string.ui_news_download_start_download),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    enabled = false,
                ),
                SettingsButton.DeleteNewsCache(
                    goalText = context.getString(R.string.ui_news_download_delete_cache),
                    uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                    enabled = false,
                )
            )
        }
    }

    // Only the Inactive state shows the explanation. Caching shows just the size, and cancelling
    // and deleting show a status text. A status type outside these four throws
    // NoWhenBranchMatchedException.
    val finalDescription = when {
        newsCacheStatus is SettingsNewsCache.CachingStatus.Inactive -> description
        newsCacheStatus is SettingsNewsCache.CachingStatus.IsCaching -> sizeLabelMegabytes
        newsCacheStatus is SettingsNewsCache.CachingStatus.IsCancelling -> context.getString(R.string.ui_news_download_stopping)
        newsCacheStatus is SettingsNewsCache.CachingStatus.IsDeleting -> context.getString(R.string.ui_news_download_deleting)
        else -> throw NoWhenBranchMatchedException()
    }
    return SettingsViewModelItem.ButtonGroup(
        title,
        buttons,
        finalDescription
    )
}

private fun hasUserVisibleTopics(configuration: PushNotificationsConfiguration?): Boolean {
    // A null configuration or topic list counts as no visible topics. Topics without a name are
    // treated as hidden.
    return configuration?.topics?.any { it.name != null } ?: false
}

private fun showZoomAdjustToggle(profile: UserProfile): Boolean {
    // Both flags must be exactly true. A missing app config yields false.
    return profile.appConfig?.isUserZoomAdjustEnabled == true && profile.appConfig?.isEditionsSdkEnabled == true
}

/**
 * Looks up the display config by position key, such as "sign_in", "register", "store" or
 * "push_notification_settings". It falls back to the app-wide colors when that key has no entry.
 */
private fun buttonUiConfig(buttonPosition: String, context: Context, profile: UserProfile): ButtonUiConfig {
    val displayConfig = profile.settingsViewConfiguration?.displayConfig?.buttons?.get(buttonPosition)
    return if (displayConfig != null) {
        buttonUiConfigFromDisplayConfig(context, displayConfig)
    } else {
        buttonUiConfigFromUiConfiguration(context, profile)
    }
}

/**
 * Builds the style from an explicit display config. The text color has one state, so enabled and
 * disabled buttons share it. Background, border and text colors are resolved for the current
 * theme, and the radius and stroke come from dimension resources.
 */
private fun buttonUiConfigFromDisplayConfig(context: Context, buttonDisplayConfig: ButtonDisplayConfig) = ButtonUiConfig(
    font = UiConfig.Font(
        fontTypeface = typeface(buttonDisplayConfig.font.name),
        fontSizeSp = buttonDisplayConfig.font.size
    ),
    filledButtonTextColor = ColorStateListBuilder.build {
        addState(color = buttonDisplayConfig.textColor.colorForCurrentTheme(context))
    },
    filledButtonBackground = SettingsBackgroundConfig(
        radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
        color = buttonDisplayConfig.backgroundColor.colorForCurrentTheme(context),
        strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
        strokeColor = buttonDisplayConfig.borderColor.colorForCurrentTheme(context)
    ),
    allCaps = buttonDisplayConfig.allCaps
)

/**
 * Builds the default button style from the profile's color configuration. Text is never all caps,
 * and the font is the system default typeface.
 */
private fun buttonUiConfigFromUiConfiguration(context: Context, profile: UserProfile): ButtonUiConfig {
    val colors = profile.uiConfiguration.colorsConfiguration

    val buttonTextColor = colors.primaryButtonTextColor.colorForCurrentTheme(context)
    val buttonDisabledTextColor = colors.primaryButtonDisabledTextColor.colorForCurrentTheme(context)
    val buttonTintColor = colors.primaryButtonTintColor.colorForCurrentTheme(context)
    val buttonBackgroundColor = colors.primaryButtonBackgroundColor.colorForCurrentTheme(context)

    val buttonFont: UiConfig.Font = UiConfig.Font(
        fontTypeface = Typeface.DEFAULT,
        fontSizeSp = context.resources.run {
            // getValue with resolveRefs true, followed by complexToFloat, returns the dimension's
            // number in its declared unit, for example 14 for 14sp. getDimension would instead
            // return pixels, so this keeps the size in sp.
            val outValue = TypedValue()
            getValue(R.dimen.button_default_text_size, outValue, true)
            TypedValue.complexToFloat(outValue.data)
        }
    )

    val buttonTextColorStates: ColorStateList = ColorStateListBuilder.build {
        // The disabled entry is added before the stateless default. In a ColorStateList the first
        // matching state spec wins, so a default added first would also cover disabled buttons.
        addState(-android.R.attr.state_enabled, buttonDisabledTextColor)
        addState(color = buttonTextColor)
    }

    // Style 0 gives an outlined button: a transparent fill with a stroke in the tint color. Any
    // other value gives a filled button with the background color and no stroke.
    val buttonBackground: SettingsBackgroundConfig = when (profile.uiConfiguration.getButtonStyle(false)) {
        0 -> SettingsBackgroundConfig(
            radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            color = Color.TRANSPARENT,
            strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
            strokeColor = buttonTintColor
        )
        else -> SettingsBackgroundConfig(
            radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            color = buttonBackgroundColor,
            strokeWidth = 0f,
            strokeColor = Color.TRANSPARENT
        )
    }

    return ButtonUiConfig(
        font = buttonFont,
        filledButtonTextColor = buttonTextColorStates,
        filledButtonBackground = buttonBackground,
        allCaps = false,
    )
}

/**
 * Each field is null when its part of the display config is absent, leaving the view to use its
 * own defaults. The group background uses a fixed 10f radius and a 2dp border converted to pixels.
 * The toggle font is left null here and is set only by the storage toggle's copy.
 */
private fun defaultUiConfig(context: Context, displayConfig: SettingsViewConfiguration.DisplayConfig?, uiConfiguration: UiConfiguration?) = UiConfig(
    font = displayConfig?.groupsTitleFont?.let { UiConfig.Font(typeface(it.name), it.size) },
    colorPrimary = displayConfig?.colors?.groupsTitle?.colorForCurrentTheme(context),
    colorSecondary = displayConfig?.colors?.helpText?.colorForCurrentTheme(context),
    groupBackground = displayConfig?.colors?.let { SettingsBackgroundConfig(
        radius = 10f,
        color = it.groupsBackground.colorForCurrentTheme(context),
        strokeWidth = Helpers.convertDpToPixels(context, 2f),
        strokeColor = it.groupsBorder.colorForCurrentTheme(context)
    ) },
    toggleFont = null,
    colorAccent = uiConfiguration?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(context)
)

private fun extraGroups(context: Context, profile: UserProfile, loginStateProvider: LoginStateProvider?): List<SettingsViewModelItem.ButtonGroup>? {
    // Returns null when no extra groups are configured. Otherwise the result is a list that may be
    // empty after filtering.
    val extraGroups = profile.settingsViewConfiguration?.extraGroups ?: return null
    return extraGroups.map { group ->
        val buttons = group.buttons.mapNotNull { button ->
            when {
                // Logged-in-only buttons are hidden only when a provider exists and reports logged
                // out. With a null provider they are shown.
                button.loggedInOnly && loginStateProvider != null && !loginStateProvider.isUserLoggedIn -> null
                button.type == SettingsViewButton.Type.UNKNOWN -> null
                // An external URL button without a url is dropped. Styling uses the group's
                // display config when it has one, otherwise the app-wide style.
                button.type == SettingsViewButton.Type.EXTERNAL_URL -> button.url?.let { url ->
                    SettingsButton.ExternalUrl(
                        goalText = button.title,
                        uiConfig = group.buttonDisplayConfig?.let { config ->
                            buttonUiConfigFromDisplayConfig(
                                context = context, buttonDisplayConfig = config
                            )
                        } ?: buttonUiConfigFromUiConfiguration(context, profile),
                        url = url
                    )
                }
                // An HTML asset button without an asset is dropped. It is styled in the same way
                // as the URL buttons.
                button.type == SettingsViewButton.Type.HTML_ASSET -> button.asset?.let { asset ->
                    SettingsButton.Asset(
                        goalText = button.title,
                        uiConfig = group.buttonDisplayConfig?.let { config ->
                            buttonUiConfigFromDisplayConfig(
                                context = context, buttonDisplayConfig = config
                            )
                        } ?: buttonUiConfigFromUiConfiguration(context, profile),
                        asset = asset
                    )
                }
                button.type == SettingsViewButton.Type.DELETE_ACCOUNT -> {
                    // Returning from mapNotNull drops only this button, not the whole group.
                    val urlTemplate = button.urlTemplate ?: return@mapNotNull null
                    SettingsButton.DeleteAccount(
                        goalText = button.title,
                        uiConfig = group.buttonDisplayConfig?.let { config ->
                            buttonUiConfigFromDisplayConfig(
                                context = context, buttonDisplayConfig = config
                            )
                        } ?: buttonUiConfigFromUiConfiguration(context, profile),
                        urlTemplate = urlTemplate,
                    )
                }
                else -> null
            }
        }
        // Extra groups have no description. Their title comes straight from the configuration.
        SettingsViewModelItem.ButtonGroup(
            title = group.title,
            items = buttons,
            description = null,
        )
    }.filter { it.items.isNotEmpty() }
}
