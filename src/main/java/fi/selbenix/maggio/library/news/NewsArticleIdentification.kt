package fi.selbenix.maggio.library.news

/**
 * Article identifier for disambiguating articles when either just the publisher id or a combination
 * of publisher id and content hash is available
 */
data class NewsArticleIdentification(
    val publisherId: String,
    val contentHash: String? = null,
) {
    constructor(newsArticle: NewsArticle) : this(newsArticle.publisherId, newsArticle.contentHash)
    /**
     * Feed articles are identified by publisher id alone, with no content hash.
     */
    constructor(article: NewsArticleFeedArticle) : this(article.publisherId, null)
}
