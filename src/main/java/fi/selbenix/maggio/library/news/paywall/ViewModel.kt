package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

/**
 * Which paywall UI an article shows: [state] picks it, and the files are the asset pack pages of
 * that UI. The meter strip shows [meterStripText] whenever it is set.
 */
data class ViewModel(
    val state: State,
    val cachedRemainingFreeArticlesText: String? = null,
    val cachedPaywallTitleText: String? = null,
    val meterOverlayFileName: AssetPackHtmlFile? = null,
    val paywallFileName: AssetPackHtmlFile? = null,
    val overlayFileName: AssetPackHtmlFile? = null,
    val cachedNumberOfRemainingFreeArticles: Int,
) {
    enum class State { NONE, METER_OVERLAY, METER_STRIP, PAYWALL, PAYWALL_OVERLAY }

    /** The metered-article overlay page, shown over the article. */
    val meterOverlayFile: AssetPackHtmlFile?
        get() = meterOverlayFileName.takeIf { state == State.METER_OVERLAY }

    /** The paywall overlay page, shown over the article. */
    val paywallOverlayFile: AssetPackHtmlFile?
        get() = overlayFileName.takeIf { state == State.PAYWALL_OVERLAY }

    /** The full-screen paywall page, shown instead of the article. */
    val paywallFile: AssetPackHtmlFile?
        get() = paywallFileName.takeIf { state == State.PAYWALL }

    val meterStripText: String? get() = cachedRemainingFreeArticlesText
    val meterStripGetAccessText: String? get() = cachedPaywallTitleText
}
