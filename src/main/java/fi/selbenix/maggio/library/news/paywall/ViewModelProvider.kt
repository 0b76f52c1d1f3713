/*
 * Turns a news article's paywall access state into a ViewModel that tells the article screen which
 * paywall UI to show. It also picks which HTML asset pack file to use and which cached texts and
 * counters go with it. viewModel is the entry point: it asks the NewsPaywall asynchronously for
 * the state, then viewModelFromAccessState maps each state variant to a display state. For
 * overlays, the HTML provider is checked on each call to see if the overlay file exists, and the
 * result can change the chosen state.
 */
package fi.selbenix.maggio.library.news.paywall

import android.content.res.Resources
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single

class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider,
    private val resources: Resources
) {
    /**
     * Emits exactly one ViewModel per call; the mapping runs in the Single's map step, after the
     * paywall resolves the access state.
     */
    fun viewModel(article: NewsArticleFeedArticle): Single<ViewModel> {
        // With no paywall configured, NONE is returned at once with a zero count, and the paywall
        // is never consulted.
        val paywall = paywall ?: return Single.just(ViewModel(
            state = ViewModel.State.NONE,
            cachedNumberOfRemainingFreeArticles = 0,
        ))

        // The access state is asserted non-null with !! before mapping.
        return paywall.accessStateForArticle(article).map { accessState ->
            viewModelFromAccessState(accessState!!, paywall)
        }
    }

    private fun viewModelFromAccessState(
        accessState: NewsArticleAccessState,
        paywall: NewsPaywall
    ): ViewModel {
        // Uses the paywall's own access text when set, otherwise the localized default button
        // title.
        val paywallTitle = paywall.getAccessText ?: resources.getString(R.string.ui_paymeter_get_access_button_title)
        // When true, every branch below that would carry the remaining-free-articles text passes
        // null instead.
        val hideMeterStrip = paywall.meter.meterConfig.hideMeterStrip

        // The when is exhaustive over the state variants, so adding a NewsArticleAccessState
        // subtype forces a new branch here.
        return when (accessState) {
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> ViewModel(
                ViewModel.State.METER_OVERLAY,
                if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                paywallTitle,
                AssetPackHtmlFile.MeteredArticleOverlay,
                cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull -> {
                // The full-screen paywall needs both the config flag and the Full variant;
                // NeedsEntitlements never takes this path, even with the flag set.
                val showFullPaywall = paywall.meter.meterConfig.showFullPaywallWhenAllArticlesUsed && accessState is NewsArticleAccessState.MeteredPaywallFull
                if (showFullPaywall) {
                    ViewModel(
                        state = ViewModel.State.PAYWALL,
                        paywallFileName = AssetPackHtmlFile.PaywallScreen,
                        cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                    )

                } else {
                    val block = AssetPackHtmlFile.PaywallOverlay
                    // If the overlay HTML is missing, this falls back to the full paywall screen
                    // rather than showing nothing. For example, a missing PaywallOverlay file
                    // gives PAYWALL with paywallFileName PaywallScreen.
                    val state = when (paywallHtmlProvider.file(block)) {
                        null -> ViewModel.State.PAYWALL
                        else -> ViewModel.State.PAYWALL_OVERLAY
                    }

                    ViewModel(
                        state,
                        if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                        paywallTitle,
                        AssetPackHtmlFile.PaywallScreen,
                        paywallFileName = when (state) {
                            // A file name is set only in the fallback case, so in PAYWALL_OVERLAY
                            // paywallFileName is null and only overlayFileName names the file to
                            // load.
                            ViewModel.State.PAYWALL -> AssetPackHtmlFile.PaywallScreen
                            else -> null
                        },
                        overlayFileName = block,
                        cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                    )
                }
            }
            is NewsArticleAccessState.Unknown -> ViewModel(
                state = ViewModel.State.NONE,
                cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles,
            )
            is NewsArticleAccessState.HasAccess -> when (accessState.source) {
                is NewsArticleAccessSource.AccessToEverything,
                is NewsArticleAccessSource.Entitlements,
                is NewsArticleAccessSource.Free -> ViewModel(
                    state = ViewModel.State.NONE,
                    cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                )
                else -> ViewModel(
                    state = ViewModel.State.METER_STRIP,
                    cachedRemainingFreeArticlesText = if (hideMeterStrip) null else paywall.remainingFreeArticlesStateText,
                    cachedPaywallTitleText = paywallTitle,
                    cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                )
            }
            is NewsArticleAccessState.NoAccess -> {
                val block = AssetPackHtmlFile.PaywallOverlay
                // Unlike the metered branch above, a missing overlay file here gives NONE, so no
                // paywall UI is shown at all.
                val state = when (paywallHtmlProvider.file(block)) {
                    null -> ViewModel.State.NONE
                    else -> ViewModel.State.PAYWALL_OVERLAY
                }

                // overlayFileName is set even when state is NONE; only the state decides whether
                // it is used.
                ViewModel(
                    state = state,
                    overlayFileName = block,
                    cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
                )
            }
            is NewsArticleAccessState.NeedsPremiumAccess -> ViewModel(
                state = ViewModel.State.PAYWALL,
                paywallFileName = AssetPackHtmlFile.PaywallScreen,
                cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> ViewModel(
                state = ViewModel.State.PAYWALL_OVERLAY,
                overlayFileName = AssetPackHtmlFile.PaywallOverlay,
                cachedNumberOfRemainingFreeArticles = paywall.numberOfRemainingFreeArticles
            )
        }
    }
}
