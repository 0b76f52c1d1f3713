package fi.selbenix.maggio.library.news

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.login.LoginStateProvider

/**
 * Holds the web view of a news article page together with its ad bridge and loading state.
 */
internal class WebViewHolder(
    val webView: WebView,
    val containerView: ViewGroup,
    val mraidWebViewWrapper: MraidWebViewWrapper,
    val progressBar: ProgressBar,
    var publisherId: String,
) : LoginStateProvider.Listener {
    var nativeAdBridge: NativeAdWebViewBridge = NativeAdWebViewBridge(mraidWebViewWrapper)
        private set
    /**
     * Stored on the bridge, so the share link belongs to whichever bridge is current and follows
     * it when prepareForReuse replaces it.
     */
    var shareLinkUrl: String?
        get() = nativeAdBridge.shareLinkUrl
        set(value) { nativeAdBridge.shareLinkUrl = value }

    var article: NewsArticleFeedArticle? = null
    var baseUrl: String? = null
    var initialUrlLoaded: Boolean = false

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        // Reload so the page reflects the new login state
        webView.reload()
    }

    fun prepareForReuse() {
        progressBar.visibility = View.INVISIBLE
        // Stops the previous article's load before blanking, so its content is not shown when this
        // holder is reused.
        webView.stopLoading()
        webView.loadUrl("about:blank")
        // Cleared so the next article's initial URL is loaded again.
        initialUrlLoaded = false

        nativeAdBridge.removeAds()
        // A fresh bridge is created after the old one's ads are removed, so no ad or share-link
        // state carries over to the next article.
        nativeAdBridge = NativeAdWebViewBridge(mraidWebViewWrapper)
    }
}
