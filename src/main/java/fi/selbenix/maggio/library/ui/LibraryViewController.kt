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
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment

/**
 * The library's tabs in the bottom bar: the editions tabs of the app config (those in a tab group,
 * when there are groups; news tabs have no view here), the downloaded editions when the app has
 * issues, and the settings, which always keeps its place when the bar is full. Each tab's fragment
 * is made on its first selection in the tab container and then shown or hidden.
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
    private class AppTab(val identifier: String, val title: String, val create: () -> Fragment)

    private val tabs: List<AppTab>
    private var selectedIndex = -1

    init {
        val grouped = tabGroups?.let { groups ->
            tabConfigurations.filter { tab -> groups.any { it.hasTabId(tab.identifier) } }
        } ?: tabConfigurations
        val appTabs = mutableListOf<AppTab>()
        val editionsTabs = if (hasIssues) grouped.filter { it.mainProductTags != null } else emptyList()
        grouped.forEachIndexed { position, tab ->
            val productTags = tab.mainProductTags
            when {
                productTags == null || tab !in editionsTabs -> Log.debug { "No library view for tab ${tab.identifier}" }
                // The first editions tab shows the latest editions, with the other editions
                // tabs' products as its supplements; the others show their products' grid.
                tab == editionsTabs.first() -> appTabs += AppTab(tab.identifier, tab.name ?: tab.identifier) {
                    val supplementTags = editionsTabs.drop(1).flatMap { it.mainProductTags.orEmpty() }
                    LatestEditionsFragment.newInstance(LatestEditionsFragmentConfig(productTags, supplementTags), position)
                }
                else -> appTabs += AppTab(tab.identifier, tab.name ?: tab.identifier) {
                    EditionsProductFragment.newInstance(productTags)
                }
            }
        }
        if (hasIssues) {
            appTabs += AppTab(TAB_DOWNLOADED, activity.getString(R.string.ui_downloaded_tab_title)) { DownloadedEditionsFragment() }
        }
        val settingsTab = AppTab(TAB_SETTINGS, activity.getString(R.string.ui_settings_tab_title)) { SettingsPageFragment.newInstance() }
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
     * Selects the tab with [tabId]; an unknown id leaves the selection as it is.
     */
    fun showTab(tabId: String) {
        val index = tabs.indexOfFirst { it.identifier == tabId }
        if (index < 0) {
            Log.warn { "No tab $tabId" }
            return
        }
        bottomNavigationView.selectedItemId = index
    }

    fun onDestroyView() {
        bottomNavigationView.setOnItemSelectedListener(null)
        bottomNavigationView.setOnItemReselectedListener(null)
    }

    private fun tagOf(tab: AppTab) = "tab:${tab.identifier}"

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
    }
}
