/*
 * Builds a tab strip over a ViewPager in code and fills the pages from the tab configurations
 * named in its arguments. showTab selects a page by tab id, holding the id until the pager exists.
 * resetScroll forwards to the child fragment on the current page. The pages adapter decides, tab
 * by tab, which fragment to create.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment

/**
 * A tab group's tabs as the pages of one pager, under a strip of their names: a news tab's page is
 * its section front, the first editions tab's the latest editions (the other editions tabs'
 * products are its supplements), another editions tab's its products' grid. Moves between pages
 * are written by [LibraryViewPagerEventWriter].
 */
class LibrarySwiperFragment : Fragment(), ScrollableFragment {
    /**
     * Ids missing from the user profile are skipped, as are all ids when the profile has no tab
     * configurations, so page positions follow the remaining ids in argument order.
     */
    private val tabs: List<TabConfiguration> by lazy {
        val ids = requireArguments().getStringArrayList(KEY_TAB_IDS).orEmpty()
        ids.mapNotNull { id -> Provider.static.userProfile.tabConfigurations?.firstOrNull { it.identifier == id } }
    }

    private var pager: ViewPager? = null
    /**
     * Set by showTab while there is no pager, and replayed in onViewCreated.
     */
    private var pendingTabId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // TabLayout needs a Material Components theme, so the views are created in a context
        // wrapped with one.
        val context = ContextThemeWrapper(inflater.context, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        // The pager needs a view id so FragmentPagerAdapter can place its page fragments.
        val pager = ViewPager(context).apply { id = View.generateViewId() }
        pager.adapter = PagesAdapter()
        pager.addOnPageChangeListener(LibraryViewPagerEventWriter { tabs.toTypedArray() })
        val strip = TabLayout(context).apply { setupWithViewPager(pager) }
        this.pager = pager
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(strip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // The strip keeps its own height, and the pager takes the rest by weight.
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pendingTabId?.let { showTab(it) }
    }

    override fun onDestroyView() {
        pager = null
        super.onDestroyView()
    }

    /** Shows the page of tab [tabId], now or once the pager is there. */
    fun showTab(tabId: String) {
        val pager = pager
        // An unknown id gives index -1 and changes nothing; when a pager exists, the pending id is
        // cleared either way.
        pendingTabId = if (pager == null) tabId else null
        val index = tabs.indexOfFirst { it.identifier == tabId }
        if (pager != null && index >= 0) pager.currentItem = index
    }

    override fun resetScroll() {
        val current = pager?.currentItem ?: return
        // The page fragment is found by the position it reports through TabConfigEquality;
        // fragments that don't implement it are ignored, as is finding none.
        childFragmentManager.fragments
            .firstOrNull { (it as? TabConfigEquality)?.position == current }
            .let { (it as? ScrollableFragment)?.resetScroll() }
    }

    /**
     * Only the current page's fragment is resumed; the others stay at most started.
     */
    private inner class PagesAdapter : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val editionsTabs = tabs.filter { it.mainProductTags != null }

        override fun getCount(): Int = tabs.size

        override fun getPageTitle(position: Int): CharSequence = tabs[position].let { it.name ?: it.identifier }

        override fun getItem(position: Int): Fragment {
            val tab = tabs[position]
            val productTags = tab.mainProductTags
            return when {
                productTags == null -> News3000Fragment.newInstance(tab.identifier, requireArguments().getString(KEY_GROUP_ID), position)
                // editionsTabs is not empty here, because this tab has product tags. Example: tabs
                // news, E1(a) and E2(b, c) make page 1 the latest editions, with main [a] and
                // supplements [b, c], and page 2 the grid of [b, c].
                tab == editionsTabs.first() -> LatestEditionsFragment.newInstance(
                    LatestEditionsFragmentConfig(productTags, editionsTabs.drop(1).flatMap { it.mainProductTags.orEmpty() }),
                    position,
                )
                else -> EditionsProductFragment.newInstance(productTags)
            }
        }
    }

    companion object {
        private const val KEY_TAB_IDS = "tab_ids"
        private const val KEY_GROUP_ID = "group_id"

        /** The pages of tabs [tabIds] (news and editions tabs) of tab group [groupId]. */
        fun newInstance(tabIds: List<String>, groupId: String): LibrarySwiperFragment =
            LibrarySwiperFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(KEY_TAB_IDS, ArrayList(tabIds))
                    putString(KEY_GROUP_ID, groupId)
                }
            }
    }
}
