package fi.selbenix.booklibraryui

/**
 * The library's tabs: [identifier] as the host's tab configuration names it, [navigationId] the
 * id of its navigation item.
 */
enum class Tab(val identifier: String, val navigationId: Int, val title: String) {
    FEATURED("featured", R.id.booklibraryui_navigation_featured, "Featured"),
    BOOKS("books", R.id.booklibraryui_navigation_books, "Books"),
    PODCASTS("podcasts", R.id.booklibraryui_navigation_podcasts, "Podcasts"),
}
