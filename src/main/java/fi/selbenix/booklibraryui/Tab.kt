package fi.selbenix.booklibraryui

/**
 * The library's tabs: [identifier] as the host's tab configuration names it, [navigationId] the
 * id of its navigation item, [title] its title's string resource.
 */
enum class Tab(val identifier: String, val navigationId: Int, val title: Int) {
    FEATURED("featured", R.id.booklibraryui_navigation_featured, R.string.booklibraryui_tab_featured),
    BOOKS("books", R.id.booklibraryui_navigation_books, R.string.booklibraryui_tab_books),
    PODCASTS("podcasts", R.id.booklibraryui_navigation_podcasts, R.string.booklibraryui_tab_podcasts),
}
