package fi.selbenix.maggio.library.news

/** Lets article pages use up a metered read for the article shown. */
interface PaywallInfoProvider {
    fun requestMeteredAccessToArticle(article: NewsArticleFeedArticle)
}
