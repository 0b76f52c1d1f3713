package fi.selbenix.maggio.library.ui

import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commitNow
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.tabFromIdentifier
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperFragment

/**
 * The library's tabs in the bottom bar: one for each tab group of the app config (without groups,
 * the library group of all tabs), the downloaded editions when the app has issues, and the
 * settings, which always keeps its place when the bar is full. An editable feed's group shows its
 * feed front; another group's news tabs and (when the app has issues) editions tabs are the pages
 * of its pager, and its book and podcast tabs the book library, when the app has one; other tabs
 * have no view here. Each tab's fragment is made on its first selection in the tab container and
 * then shown or hidden.
 */
class LibraryViewController(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager,
    private val bottomNavigationView: BottomNavigationView,
    @Suppress("unused") private val bottomTabBarConfiguration: BottomTabBarConfiguration,
    tabConfigurations: List<TabConfiguration>,
    tabGroups: List<TabGroupConfig>?,
    hasIssues: Boolean,
) {
    /** A bottom bar tab, showing the app config's tabs [tabIds]. */
    private class AppTab(val identifier: String, val title: String, val tabIds: List<String>, val create: () -> Fragment)

    private val tabs: List<AppTab>
    private var selectedIndex = -1

    init {
        val groups = tabGroups ?: listOf(TabGroupConfig(LIBRARY_GROUP, null, tabConfigurations.map { it.identifier }))
        val hasBooks = BooksGateway.bookLibraryController() != null
        val appTabs = mutableListOf<AppTab>()
        groups.forEach { group ->
            val groupTabs = tabConfigurations.filter { group.hasTabId(it.identifier) }
            if (group.type == TabGroupConfig.Type.EDITABLE_FEED) {
                appTabs += AppTab(group.name, titleOf(groupTabs.firstOrNull()) ?: group.name, group.tabs) {
                    LocalNews3000Fragment.newInstance(group)
                }
                return@forEach
            }
            val pages = groupTabs.filter { it.newsFeedConfig != null || (hasIssues && it.mainProductTags != null) }
            val bookTabs = if (hasBooks) groupTabs.filter { tabFromIdentifier(it.identifier) != null } else emptyList()
            (groupTabs - pages.toSet() - bookTabs.toSet()).forEach { Log.debug { "No library view for tab ${it.identifier}" } }
            if (pages.isNotEmpty()) {
                val ids = pages.map { it.identifier }
                appTabs += AppTab(group.name, titleOf(pages.first()) ?: group.name, ids) {
                    LibrarySwiperFragment.newInstance(ids, group.name)
                }
            }
            if (bookTabs.isNotEmpty()) {
                val ids = bookTabs.map { it.identifier }
                appTabs += AppTab(ids.first(), titleOf(bookTabs.first()) ?: ids.first(), ids) { BooksContainerFragment.create(ids) }
            }
        }
        if (hasIssues) {
            appTabs += AppTab(TAB_DOWNLOADED, activity.getString(R.string.ui_downloaded_tab_title), emptyList()) { DownloadedEditionsFragment() }
        }
        val settingsTab = AppTab(TAB_SETTINGS, activity.getString(R.string.ui_settings_tab_title), emptyList()) { SettingsPageFragment.newInstance() }
        tabs = appTabs.take(bottomNavigationView.maxItemCount - 1) + settingsTab

        bottomNavigationView.menu.clear()
        tabs.forEachIndexed { index, tab -> bottomNavigationView.menu.add(Menu.NONE, index, index, tab.title) }
        bottomNavigationView.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        bottomNavigationView.setOnItemSelectedListener { item -> select(item.itemId); true }
        bottomNavigationView.setOnItemReselectedListener { item ->
            (fragmentManager.findFragmentByTag(tagOf(tabs[item.itemId])) as? ScrollableFragment)?.resetScroll()
        }
        if (tabs.isNotEmpty()) select(0)
    }

    /**
     * Selects the tab with [tabId], or the one that shows it (and then its page in a pager); an
     * unknown id leaves the selection as it is.
     */
    fun showTab(tabId: String) {
        val index = tabs.indexOfFirst { it.identifier == tabId || tabId in it.tabIds }
        if (index < 0) {
            Log.warn { "No tab $tabId" }
            return
        }
        if (index != selectedIndex) bottomNavigationView.selectedItemId = index
        (fragmentManager.findFragmentByTag(tagOf(tabs[index])) as? LibrarySwiperFragment)?.showTab(tabId)
    }

    fun onDestroyView() {
        bottomNavigationView.setOnItemSelectedListener(null)
        bottomNavigationView.setOnItemReselectedListener(null)
    }

    private fun tagOf(tab: AppTab) = "tab:${tab.identifier}"

    private fun titleOf(tab: TabConfiguration?): String? = tab?.let { it.name ?: it.identifier }

    private fun select(index: Int) {
        if (index == selectedIndex || index !in tabs.indices || fragmentManager.isStateSaved) return
        val previous = tabs.getOrNull(selectedIndex)?.let { fragmentManager.findFragmentByTag(tagOf(it)) }
        val tab = tabs[index]
        var fragment = fragmentManager.findFragmentByTag(tagOf(tab))
        fragmentManager.commitNow {
            previous?.let { hide(it) }
            val current = fragment
            if (current == null) {
                fragment = tab.create().also { add(R.id.m_library_tab_container, it, tagOf(tab)) }
            } else {
                show(current)
            }
        }
        selectedIndex = index
        // Tab pages learn that they are shown through both the user-visible hint and TabVisibility.
        @Suppress("DEPRECATION")
        previous?.userVisibleHint = false
        @Suppress("DEPRECATION")
        fragment?.userVisibleHint = true
        (previous as? TabVisibility)?.onTabVisibilityChanged(false)
        (fragment as? TabVisibility)?.onTabVisibilityChanged(true)
    }

    private companion object {
        const val TAB_DOWNLOADED = "downloaded"
        const val TAB_SETTINGS = "settings"
        const val LIBRARY_GROUP = "_richie_library_"
    }
}
