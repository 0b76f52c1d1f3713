/*
 * Links open either in a Custom Tabs browser tab or through an ACTION_VIEW intent. The tint set by
 * configureCommonIntentLauncher is kept in a process-wide field and colours the toolbar of every
 * tab opened after it, so it should be set before the first openUrl.
 */
package fi.selbenix.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.ColorInt
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

/**
 * Opens links: in an in-app browser tab in the app's colours, or in the external browser.
 */
object CommonIntentLauncher {
    @ColorInt
    private var tintColor: Int? = null

    fun configureCommonIntentLauncher(@ColorInt tintColor: Int) {
        this.tintColor = tintColor
    }

    @JvmStatic
    fun openUrl(url: String, context: Context) {
        // Without a configured tint the toolbar takes the resource colour, so openUrl works even
        // if configureCommonIntentLauncher was never called; the secondary toolbar always comes
        // from resources.
        val colors = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(tintColor ?: ContextCompat.getColor(context, R.color.richieCommonCustomTabToolbarColor))
            .setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.richieCommonCustomTabSecondaryToolbarColor))
            .build()
        val customTabsIntent = CustomTabsIntent.Builder().setDefaultColorSchemeParams(colors).build()
        // NEW_TASK lets a non-activity context, such as the application context, start the tab.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
