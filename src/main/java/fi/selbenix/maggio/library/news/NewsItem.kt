package fi.selbenix.maggio.library.news

/** An entry of a news feed. */
interface NewsItem {
    val itemType: NewsItemType

    enum class NewsItemType {
        ARTICLE,
    }
}
