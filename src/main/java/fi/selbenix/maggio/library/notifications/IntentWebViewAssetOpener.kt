/*
 * Passes a web view asset name, and an optional URL fragment, from intent extras to a callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentWebViewAssetOpener(
    private val callback: (webViewAssetName: String, urlFragment: String?) -> Unit
){

    fun intentContainsWebViewAsset(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.containsKey("web-view-asset-name")
    }

    fun openWebViewAsset(intent: Intent) {
        val webViewAssetName = intent.extras?.getString("web-view-asset-name") ?: return
        // Without "url-fragment" the callback gets null for the fragment, while a missing asset
        // name returns before any call.
        val urlFragment = intent.extras?.getString("url-fragment")
        callback(webViewAssetName, urlFragment)
    }

}
