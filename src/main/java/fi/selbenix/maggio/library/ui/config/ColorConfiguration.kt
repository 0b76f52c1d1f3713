/*
 * Each colour role reads its own field of the app colour configuration and falls back to a default
 * ColorGroup when the configuration, or just that field, is null. All members are getters, so
 * every read looks at the configuration again, and the drawable getters build a new drawable on
 * each call. The accent and the primary dark colour both come from the library tint colour. The
 * tab bar background has no fallback and stays null without a configured value.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration

/**
 * The library's colours: those of the app config's colour configuration, or plain light and dark
 * defaults without one.
 */
class ColorConfiguration(private val colors: AppColorConfiguration?) {
    val libraryBackgroundColor: ColorGroup
        get() = colors?.libraryBackgroundColor ?: ColorGroup.defaultBackground

    /**
     * The main latest issue's card: the configured gradient, or its plain colour.
     */
    val mainLatestIssuesBackground: Drawable
        get() {
            // A gradient needs at least two colours; an array with one colour, or none, falls
            // through to the plain colour below.
            val gradient = colors?.mainIssuesBackgroundGradientColorsArray
            return if (gradient != null && gradient.size >= 2) {
                GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient)
            } else {
                // Uses the light variant of the colour group whatever the current theme is, unlike
                // the secondary card below.
                ColorDrawable((colors?.mainIssuesBackgroundColor ?: ColorGroup.defaultBackground).light)
            }
        }

    /**
     * Takes a context because the colour is picked for the current light or dark theme.
     */
    fun getSecondaryLatestIssuesBackground(context: Context): Drawable =
        ColorDrawable((colors?.secondaryIssuesBackgroundColor ?: ColorGroup.defaultBackground).colorForCurrentTheme(context))

    val mainLatestIssuesIssueTitleColor: ColorGroup
        get() = colors?.thumbnailTitleColor ?: ColorGroup.defaultForeground

    val secondaryLatestIssuesIssueTitleColor: ColorGroup
        get() = colors?.secondaryIssuesTitleColor ?: ColorGroup.defaultForeground

    val primaryButtonTextColor: ColorGroup
        get() = colors?.primaryButtonTextColor ?: ColorGroup.defaultForeground

    /**
     * The fallback is a ColorGroup built from plain gray.
     */
    val primaryButtonDisabledTextColor: ColorGroup
        get() = colors?.primaryButtonDisabledTextColor ?: ColorGroup(Color.GRAY)

    val primaryButtonTintColor: ColorGroup
        get() = colors?.primaryButtonTintColor ?: ColorGroup.defaultForeground

    val primaryButtonBackgroundColor: ColorGroup
        get() = colors?.primaryButtonBackgroundColor ?: ColorGroup.defaultBackground

    val colorAccent: ColorGroup
        get() = colors?.libraryTintColor ?: ColorGroup.defaultForeground

    /**
     * Null when unconfigured, so the caller chooses its own default.
     */
    val colorTabBarBackground: ColorGroup?
        get() = colors?.tabBarColorConfiguration?.tabBarBackgroundColor

    val colorPrimaryDark: ColorGroup
        get() = colors?.libraryTintColor ?: ColorGroup.defaultForeground
}
