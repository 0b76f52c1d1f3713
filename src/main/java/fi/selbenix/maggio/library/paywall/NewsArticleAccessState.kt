/*
 * Two sealed hierarchies: the paywall's verdict on one article and, for HasAccess, what granted
 * that access. Because both are sealed, exhaustive when expressions over them must handle any case
 * added here.
 */
package fi.selbenix.maggio.library.paywall

sealed class NewsArticleAccessState {
    data object Unknown : NewsArticleAccessState()
    data object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()
    data object NeedsPremiumAccess : NewsArticleAccessState()
    data class HasAccess(val source: NewsArticleAccessSource) : NewsArticleAccessState()
    data object NoAccess : NewsArticleAccessState()
    data object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()
    data object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()
    data object MeteredPaywallFull : NewsArticleAccessState()
}

sealed class NewsArticleAccessSource {
    data object Free : NewsArticleAccessSource()
    data object Meter : NewsArticleAccessSource()
    data object Entitlements : NewsArticleAccessSource()
    data object AccessToEverything : NewsArticleAccessSource()
}
