package fi.selbenix.common.ui.tabbar

/**
 * A tab's content that is told when its tab is shown or hidden.
 */
interface TabVisibility {
    fun onTabVisibilityChanged(visible: Boolean)
}
