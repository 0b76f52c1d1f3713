package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebSettings

object WebViewWrapperFactory {
    /**
     * A wrapper whose WebView may read files when it shows an ad's directory ([adDirectoryPath]
     * not null), keeps no cache with [privateBrowsing], and carries the configured user agent.
     */
    fun webViewWrapper(context: Context, adDirectoryPath: String?, privateBrowsing: Boolean): WebViewWrapper =
        WebViewWrapper(context).apply {
            view.settings.allowFileAccess = adDirectoryPath != null
            if (privateBrowsing) {
                view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            }
            CustomWebViewUserAgentHolder.userAgentSuffix?.let { suffix ->
                view.settings.userAgentString = "${view.settings.userAgentString} $suffix"
            }
        }
}
