package fi.selbenix.maggio.library.news.styles

/** How an article is shown in a feed list; parsed from the upper-cased layout style name. */
enum class NewsListCellLayoutStyle {
    NONE,
    UNRECOGNIZED,
    SMALL,
    MEDIUM,
    LARGE,
    FEATURED,
}
