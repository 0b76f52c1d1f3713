package fi.selbenix.maggio.library.ui

/**
 * A tab's fragment that scrolls back to its top when its tab is selected again.
 */
interface ScrollableFragment {
    fun resetScroll()
}
