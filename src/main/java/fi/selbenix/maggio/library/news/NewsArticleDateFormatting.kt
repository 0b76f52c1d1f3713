package fi.selbenix.maggio.library.news

/** The date line shown for an article in a feed. */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
