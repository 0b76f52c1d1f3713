package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

/**
 * Gathers the analytics data given to article pages and ads: the article's own data under
 * "article", the latest entitlements analytics data and the user's privacy consent.
 */
class NewsArticleAnalyticsDataAggregator(
    val tokenGateway: TokenGateway,
    private val ppci: PrivacyPolicyConsentInterface?,
    entitlementsProvider: EntitlementsProvider?,
) {
    @Volatile
    private var entitlementsData: Map<String, Any?> = emptyMap()

    init {
        entitlementsProvider?.analyticsDataObservable?.subscribe({ entitlementsData = it }, { })
    }

    fun analyticsContextJson(article: NewsArticleFeedArticle? = null): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        result.putAll(entitlementsData)
        ppci?.let {
            result["privacy_policy_consent"] = it.analyticsPrivacyPolicyConsentString
            result["privacy_policy_accepted_keys"] = it.acceptedKeys
        }
        article?.let { result.putAll(analyticsParametersFromArticleFeedArticle(it)) }
        return result
    }
}
