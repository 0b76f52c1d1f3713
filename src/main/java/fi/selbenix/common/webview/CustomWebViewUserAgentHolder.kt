package fi.selbenix.common.webview

import android.content.Context

/**
 * What the app's WebViews add to their user agent: the MRAID version and the host app.
 */
object CustomWebViewUserAgentHolder {
    var userAgentSuffix: String? = null
        private set

    @Suppress("UNUSED_PARAMETER")
    fun configureCustomWebViewUserAgent(context: Context, mraidVersion: String, hostAppName: String, hostAppVersion: String) {
        userAgentSuffix = "RichieMRAID/$mraidVersion $hostAppName/$hostAppVersion"
    }
}
