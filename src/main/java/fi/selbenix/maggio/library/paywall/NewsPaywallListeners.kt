/*
 * Callbacks that receive the news paywall: one for a change in a single article's access state,
 * one for a change in its overall state.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.news.NewsArticleIdentification

interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: NewsArticleIdentification)
}

interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}
