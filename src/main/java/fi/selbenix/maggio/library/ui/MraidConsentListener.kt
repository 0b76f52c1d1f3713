/*
 * Receives callbacks from an MRAID web view wrapper and acts on only two of them: resource
 * requests go to the app-wide URL interceptor, and app events are dispatched in onMraidAppEvent.
 * The remaining callbacks either do nothing or return false. A set-consent event carries a JSON
 * string that is parsed into four consent strings and a key list for the optional
 * PrivacyPolicyConsent. Parse failures are logged rather than thrown.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.interfaces.MraidAppEvent
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Invokes the close callback on a close event and stores the consent data received
 * in a set-consent event.
 */
class MraidConsentListener(
    private val privacyPolicyConsent: PrivacyPolicyConsent?,
    private val onCloseCallback: () -> Unit,
) : MraidWebViewWrapper.Listener {
    /**
     * Whatever response the shared interceptor returns is passed back unchanged to the wrapper.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return Provider.static.urlInterceptor.interceptRequest(request)
    }

    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // unimplemented
        return false
    }

    override fun onConsoleMessage(message: String?) {
        // unimplemented
    }

    override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
        return false
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        // unimplemented
    }

    override fun onHideCustomView(webView: WebView) {
        // unimplemented
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // unimplemented
    }

    override fun contentInterceptedByClient(url: String): Boolean {
        return false
    }

    override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) {
        // unimplemented
    }

    override fun onEventReceived(serviceName: String?, eventName: String?) {
        // unimplemented
    }

    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
        // unimplemented
    }

    override fun onWebViewLoaded(supportsStoreKit: Boolean) {
        // unimplemented
    }

    override fun onLinkClicked(endpoint: String?) {
        // unimplemented
    }

    override fun onMraidAppEvent(event: MraidAppEvent) {
        when (event) {
            is MraidAppEvent.Close -> onCloseCallback()
            is MraidAppEvent.SetConsent -> {
                try {
                    val jsonObject = JSONObject(event.consentJson)
                    // Without a "consent" object the method returns before setConsentData is
                    // called.
                    if (!jsonObject.has("consent")) return
                    val consent = jsonObject.getJSONObject("consent")
                    // Absent fields become empty strings rather than failing, so a payload with
                    // only some of the strings still supplies all five arguments.
                    val tcString = consent.optString("iabTcString", "")
                    val usString = consent.optString("iabUsString", "")
                    val gppString = consent.optString("iabGppString", "")
                    val gppSid = consent.optString("iabGppSid", "")
                    val jsonArray = consent.optJSONArray("keys") ?: JSONArray()
                    // The placeholder array only supplies the size, and each entry is replaced by
                    // the string at the same index. For example, keys ["a","b"] yields the list
                    // ["a","b"], and a missing keys array yields an empty list.
                    val keys = Array(jsonArray.length()) { "" }
                        .mapIndexed { index, _ -> jsonArray.getString(index) }
                        .toList()
                    // With a null privacyPolicyConsent the payload is parsed but not stored.
                    privacyPolicyConsent?.setConsentData(tcString, usString, gppString, gppSid, keys)
                } catch (ex: Exception) {
                    // Malformed JSON, a "consent" value that is not an object, or an unreadable
                    // key entry ends up here and is only logged.
                    Log.error(ex)
                }
            }
            else -> {
                // other events are ignored
            }
        }
    }
}
