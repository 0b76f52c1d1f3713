package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource

/** The article a flow (sign-in, register, purchase) was started from, and how it was reached. */
data class ArticleContext(
    val article: NewsArticleIdentification,
    val source: NavigationSource?,
) {
    val publisherId: String
        get() = article.publisherId
}
