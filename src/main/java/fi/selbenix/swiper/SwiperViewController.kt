package fi.selbenix.swiper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows the pages of [adapter] in a [SwiperView] and reports page changes and pans to [delegate].
 */
class SwiperViewController(
    context: Context,
    private val adapter: Swiper.Adapter,
    private val delegate: Swiper.Delegate,
) {
    sealed class Event {
        /** The pages changed in place. */
        data object StateUpdated : Event()

        /** Pages were inserted at [indexes] (indexes in the new sequence). */
        data class EntriesAdded(val indexes: Iterable<Int>) : Event()

        /** The page at [index] was removed. */
        data class EntryRemoved(val index: Int) : Event()
    }

    val swiperView: SwiperView = SwiperView(context)

    private val currentPage = MutableStateFlow(-1)

    /** The index of the page shown; -1 before the first page appears. */
    val currentPageFlow: StateFlow<Int> get() = currentPage

    private var appearedPage: Int? = null

    private class Page(val view: View, val index: Int)

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int = adapter.pageCount

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = adapter.createPage(container, position)
            container.addView(view)
            return Page(view, position)
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val page = `object` as Page
            container.removeView(page.view)
            adapter.destroyPage(container, page.index, page.view)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = (`object` as Page).view === view

        // After a change of the entries every page is made again, so each shows the entry now at
        // its index.
        override fun getItemPosition(`object`: Any): Int = POSITION_NONE
    }

    init {
        swiperView.adapter = pagerAdapter
        swiperView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val to = if (position + 1 < adapter.pageCount) position + 1 else -1
                delegate.onPan(positionOffset, position, to)
            }

            override fun onPageSelected(position: Int) {
                pageAppeared(position)
            }

            override fun onPageScrollStateChanged(state: Int) = Unit
        })
        // The first page is selected without a page change callback.
        swiperView.post {
            if (appearedPage == null && adapter.pageCount > 0) pageAppeared(swiperView.currentItem)
        }
    }

    private fun pageAppeared(position: Int) {
        val previous = appearedPage
        if (previous == position) return
        if (previous != null) delegate.onPageDidDisappear(previous)
        appearedPage = position
        currentPage.value = position
        delegate.onPageDidAppear(position)
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swiperView.swipeEnabled = enabled
    }

    /**
     * Updates the pager after the adapter's entries changed, keeping the page shown in view.
     */
    fun handleEvent(event: Event) {
        val shown = appearedPage
        when (event) {
            is Event.StateUpdated -> pagerAdapter.notifyDataSetChanged()
            is Event.EntriesAdded -> {
                pagerAdapter.notifyDataSetChanged()
                if (shown != null) {
                    var newIndex: Int = shown
                    event.indexes.sorted().forEach { if (it <= newIndex) newIndex++ }
                    if (newIndex != shown) {
                        appearedPage = newIndex
                        currentPage.value = newIndex
                        swiperView.setCurrentItem(newIndex, false)
                    }
                }
            }
            is Event.EntryRemoved -> {
                pagerAdapter.notifyDataSetChanged()
                if (shown != null && event.index < shown) {
                    appearedPage = shown - 1
                    currentPage.value = shown - 1
                    swiperView.setCurrentItem(shown - 1, false)
                } else if (shown != null && event.index == shown) {
                    appearedPage = null
                }
            }
        }
        // The first entries, or the page after a removed one, appear without a page change.
        if (appearedPage == null && adapter.pageCount > 0) pageAppeared(swiperView.currentItem)
    }
}
