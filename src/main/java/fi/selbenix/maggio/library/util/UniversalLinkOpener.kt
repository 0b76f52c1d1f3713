/*
 * Routes a tapped link to an app action. Purchase-flow callback URLs are recognised first, and
 * every other URL goes through a JavaScript-backed UniversalLinkParser whose result type picks one
 * of the constructor's callbacks. Each path reports back twice: through the completion callback
 * and through the returned UniversalLinkAction. The parser, and with it its JavaScript engine,
 * stays with this opener until invalidate is called.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

/**
 * Holds no navigation logic of its own; each recognised link is handed to the matching lambda, so
 * the owner decides how sign-in, editions, sections and podcasts are shown.
 */
class UniversalLinkOpener(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val sectionIdFound: (tabId: String) -> Unit,
    private val sectionUrlFound: (sectionFrontUrl: UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val signIn: (params: Map<String, String?>) -> Unit,
    private val registerNewUser: (params: Map<String, String?>) -> Unit,
    private val purchaseFlow: (params: Map<String, String?>) -> Unit,
    private val issueBookmark: (openingInfo: EditionOpeningInfo) -> Unit,
    private val sectionAsset: (name: String) -> Unit,
    private val webViewAsset: (name: String, fragment: String?) -> Unit,
    private val podcastFeed: (url: String) -> Unit,
    private val podcastEpisodeId: (id: String) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {

    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)

    /**
     * Releases the parser's JavaScript engine by closing it.
     */
    fun invalidate() {
        universalLinkParser.invalidate()
    }

    /**
     * Returns the kind of action taken. Completion receives true on every path except an opened
     * article, where the article opener decides when to call it and with what value.
     */
    fun tryToOpenUniversalLink(url: String, navigationSource: NavigationSource, completion: (Boolean) -> Unit): UniversalLinkAction {
        // Sign-in, subscribe and register callback URLs are checked before the link parser, so
        // such a URL never reaches the script.
        val result = PurchaseFlowWebViewCallbacks.onCallback(url)
        if (result is PurchaseFlowWebViewCallbacks.Callback.SignIn) {
            signIn(result.params)
            completion(true)
            return UniversalLinkAction.SIGN_IN
        }
        if (result is PurchaseFlowWebViewCallbacks.Callback.Subscribe) {
            purchaseFlow(result.params)
            completion(true)
            return UniversalLinkAction.PURCHASE_FLOW
        }
        if (result is PurchaseFlowWebViewCallbacks.Callback.Register) {
            registerNewUser(result.params)
            completion(true)
            return UniversalLinkAction.REGISTER_USER
        }

        // This result shadows the purchase-flow result above and holds the parser's verdict, which
        // is None whenever parsing fails.
        return when (val result = universalLinkParser.parse(url)) {
            is UniversalLinkParserResult.Article -> {
                // A new NewsArticleOpener is built for each link. Without an article provider the
                // article is dropped, yet completion still gets true and NOT_HANDLED is returned.
                if (newsArticleProvider != null) {
                    NewsArticleOpener(
                        newsArticleProvider,
                        userProfile,
                        activity,
                        remoteArticlesPresenter,
                    ).openArticleId(
                        result.id,
                        null,
                        navigationSource,
                        shouldDisableSwiping = false,
                        updateFrontTab = false,
                        completion = completion,
                    )

                    // Returned as soon as openArticleId returns, whether or not completion has run
                    // by then.
                    UniversalLinkAction.ARTICLE_PRESENTED
                } else {
                    completion(true)
                    UniversalLinkAction.NOT_HANDLED
                }
            }
            is UniversalLinkParserResult.Edition -> {
                issueBookmark(EditionOpeningInfo.fromUniversalLinkResult(result))
                completion(true)
                UniversalLinkAction.EDITION_PRESENTED
            }
            is UniversalLinkParserResult.SectionAsset -> {
                sectionAsset(result.name)
                completion(true)
                // Section assets, web view assets, section fronts and podcast links all report
                // SECTION_NAVIGATION, so callers cannot tell them apart from the return value.
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.WebViewAsset -> {
                webViewAsset(result.name, result.fragment)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.SectionFront -> {
                sectionIdFound(result.tabId)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.SectionFrontUrl -> {
                sectionUrlFound(result)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.PodcastSeries -> {
                podcastFeed(result.url)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.PodcastEpisode -> {
                podcastEpisodeId(result.id)
                completion(true)
                UniversalLinkAction.SECTION_NAVIGATION
            }
            // None is an object and is matched by equality rather than by type; unrecognised links
            // still complete with true.
            UniversalLinkParserResult.None -> {
                completion(true)
                UniversalLinkAction.NOT_HANDLED
            }
        }
    }
}
