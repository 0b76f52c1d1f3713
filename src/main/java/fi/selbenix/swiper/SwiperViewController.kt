package fi.selbenix.swiper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs a [SwiperView] over an adapter: tells the delegate which page appeared and disappeared and
 * how far a swipe has got, and follows changes of the page list.
 */
class SwiperViewController(
    context: Context,
    private val adapter: Swiper.Adapter,
    private val delegate: Swiper.Delegate,
) {
    sealed class Event {
        object StateUpdated : Event()
        class EntriesAdded(val indexes: List<Int>) : Event()
        class EntryRemoved(val index: Int) : Event()
    }

    val swiperView = SwiperView(context)

    private val _currentPageFlow = MutableStateFlow(-1)
    val currentPageFlow: StateFlow<Int> = _currentPageFlow

    private var appearedPage: Int? = null

    private class Page(val view: View, var index: Int)

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int = adapter.pageCount

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = adapter.createPage(container, position)
            container.addView(view)
            return Page(view, position)
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val page = item as Page
            container.removeView(page.view)
            adapter.destroyPage(container, page.index, page.view)
        }

        override fun isViewFromObject(view: View, item: Any): Boolean = (item as Page).view === view

        // Pages are rebuilt after a change of the list, so each shows the entry now at its index.
        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }

    init {
        swiperView.adapter = pagerAdapter
        swiperView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val current = swiperView.currentItem
                if (positionOffset == 0f) return
                val count = adapter.pageCount
                if (position >= current) {
                    val to = if (current + 1 < count) current + 1 else -1
                    delegate.onPan(positionOffset, current, to)
                } else {
                    // Back towards the page on the left: the same left-to-right measure as going
                    // forward, so the percent falls as the swipe goes back.
                    delegate.onPan(positionOffset, position, current)
                }
            }

            override fun onPageSelected(position: Int) {
                pageAppeared(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        swiperView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                if (adapter.pageCount > 0) pageAppeared(swiperView.currentItem)
            }

            override fun onViewDetachedFromWindow(view: View) {}
        })
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swiperView.swipeEnabled = enabled
    }

    fun handleEvent(event: Event) {
        if (event is Event.EntriesAdded) {
            // Entries added before the current page move it; the pager keeps showing its entry.
            val current = swiperView.currentItem
            var moved = current
            event.indexes.sorted().forEach { if (it <= moved) moved++ }
            pagerAdapter.notifyDataSetChanged()
            if (moved != current) {
                val appeared = appearedPage != null
                if (appeared) appearedPage = moved
                swiperView.setCurrentItem(moved, false)
                if (appeared) {
                    // The page shown is the same, at its new index.
                    _currentPageFlow.value = moved
                    delegate.onPageDidAppear(moved)
                }
            }
        } else {
            pagerAdapter.notifyDataSetChanged()
        }
        if (appearedPage == null && adapter.pageCount > 0) {
            pageAppeared(swiperView.currentItem)
        }
    }

    private fun pageAppeared(position: Int) {
        // Until the swiper is on screen no page has appeared; attaching reports the current one.
        if (appearedPage == position || !swiperView.isAttachedToWindow) return
        appearedPage?.let { delegate.onPageDidDisappear(it) }
        appearedPage = position
        _currentPageFlow.value = position
        delegate.onPageDidAppear(position)
    }
}
