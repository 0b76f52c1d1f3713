package fi.selbenix.maggio.library.news

/** What opening a link or item did. */
enum class SelectionItemAction {
    NOT_HANDLED,
    NAVIGATION_HANDLED,
    PRESENTED,
}
