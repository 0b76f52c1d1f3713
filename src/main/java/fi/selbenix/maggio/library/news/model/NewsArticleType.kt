package fi.selbenix.maggio.library.news.model

/** The feed's article "type", matched by upper-cased name. */
enum class NewsArticleType {
    NORMAL,
    FEATURE,
}
