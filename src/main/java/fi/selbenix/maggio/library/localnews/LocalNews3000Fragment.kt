package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.News3000Fragment

/**
 * The front of an editable feed's tab group: the feeds whose ids [LocalNewsFeedIdListManager]
 * keeps, or the group's own tabs while it keeps none.
 */
class LocalNews3000Fragment : News3000Fragment() {
    override val feedIds: List<String>
        get() = Provider.static.localNewsFeedIdListManager.ids.ifEmpty { super.feedIds }

    companion object {
        fun newInstance(group: TabGroupConfig): LocalNews3000Fragment =
            LocalNews3000Fragment().apply { arguments = arguments(group.tabs, group.name, 0) }
    }
}
