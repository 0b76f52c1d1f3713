/*
 * Wires an article's MRAID web view wrapper to the pager's web view listener, the HTTP event
 * processor and the URL interceptor in Provider.static. One listener object sends link taps, photo
 * gallery URLs, sign-in and swipe requests and native ad payloads outward, and tags them with the
 * publisher ID and content hash. It also drives the holder's progress bar and its initialUrlLoaded
 * flag. The load callbacks and skipOverrideUrlLoading both read and write that flag.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.interfaces.MraidAppEvent
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor

/**
 * Each call installs a new listener. The captured publisherId and contentHash go with every link,
 * gallery and HTTP event the web view reports.
 */
internal fun configureArticleMraidWebViewWrapper(
    webViewHolder: WebViewHolder,
    publisherId: String,
    contentHash: String?,
    isArticleLoadedFromLink: Boolean,
    webViewListener: NewsPagerAdapter.WebViewListener,
    httpEventProcessor: WebViewHttpEventProcessor,
) {
    webViewHolder.mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
        // Set once the page first becomes visible and never cleared here, so later progress
        // updates stop showing the progress bar.
        var pageCommittedVisible = false

        override fun contentInterceptedByClient(url: String): Boolean {
            // Strip the base URL so the photo gallery check sees the path relative to it.
            val baseUrl = webViewHolder.baseUrl
            val requestPath = if (baseUrl != null && url.startsWith(baseUrl)) {
                url.substring(baseUrl.length)
            } else {
                url
            }

            // The gallery check gets the stripped path, but a URL it declines goes to
            // onLinkClicked in full. Returning true in both cases means the client always takes
            // the URL over.
            if (!webViewListener.photoGalleryUrlIntercepted(requestPath, publisherId, contentHash)) {
                onLinkClicked(url)
            }
            return true
        }

        override fun onEventReceived(eventName: String?, eventData: String?) {
            httpEventProcessor.processEvent(eventName, eventData, publisherId, contentHash)
        }

        override fun onHideCustomView(webView: WebView) = webViewListener.onHideCustomView(webView)

        // A null URL is dropped without notifying the listener.
        override fun onLinkClicked(url: String?) {
            url?.let { webViewListener.onLinkClicked(it, publisherId, contentHash) }
        }

        override fun onConsoleMessage(message: String?) {}
        override fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean {
            return false
        }

        override fun onMraidAppEvent(event: MraidAppEvent) {
            // App events other than these four are ignored.
            when (event) {
                is MraidAppEvent.OpenSignIn -> webViewListener.onOpenSignIn()
                is MraidAppEvent.SetSwipingEnabled -> webViewListener.onSetSwipingEnabled(event.isSwipingEnabled)
                is MraidAppEvent.InsertNewsArticleAds -> webViewHolder.nativeAdBridge.insertAds(event.payload)
                is MraidAppEvent.PlaceNewsArticleAd -> webViewHolder.nativeAdBridge.placeAd(event.payload)
                else -> Unit
            }
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            pageCommittedVisible = true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (!pageCommittedVisible) {
                webViewHolder.progressBar.visibility = View.VISIBLE
            }
        }

        override fun onShowCustomView(
            webView: WebView,
            view: View,
            callback: WebChromeClient.CustomViewCallback,
        ) = webViewListener.onShowCustomView(webView, view, callback)

        // A failed load hides the progress bar but leaves initialUrlLoaded unchanged.
        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        // Marks the initial URL as loaded whatever success says, which ends the one-time skip in
        // skipOverrideUrlLoading.
        override fun onWebViewLoaded(success: Boolean) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            webViewHolder.initialUrlLoaded = true
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? = Provider.static.urlInterceptor.interceptRequest(request)

        // For an article opened from a link, the first check before the initial load returns true
        // and sets initialUrlLoaded, so every later check returns false.
        override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = when {
            isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded -> {
                webViewHolder.initialUrlLoaded = true
                true
            }
            else -> {
                false
            }
        }
    })
}
