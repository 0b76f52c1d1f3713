package fi.selbenix.maggio.library.ui

/**
 * Keeps the library on the tab of what is shown over it: an article swiper opened from a group of
 * tabs tells it the tab of each article it moves to.
 */
fun interface FrontTabTracker {
    fun frontTabChangedToTab(tabId: String)
}

object FrontTabTrackers {
    private val libraryTabTracker = FrontTabTracker { tabId -> LibraryActivity.goToTab(tabId) }

    /**
     * The tracker of tab group [groupId]; none without a group.
     */
    fun get(groupId: String?): FrontTabTracker? = if (groupId != null) libraryTabTracker else null
}
