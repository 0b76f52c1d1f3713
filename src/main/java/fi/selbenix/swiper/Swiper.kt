package fi.selbenix.swiper

import android.view.View
import android.view.ViewGroup

/** A horizontally swiped sequence of pages. */
interface Swiper {
    interface Delegate {
        fun onPageDidAppear(pageNumber: Int)
        fun onPageDidDisappear(pageNumber: Int)

        /** [percent] of the way from page [fromIndex] to [toIndex] (-1: past the ends). */
        fun onPan(percent: Float, fromIndex: Int, toIndex: Int)
    }

    /** Makes the pages. */
    interface Adapter {
        val pageCount: Int
        fun createPage(container: ViewGroup, index: Int): View
        fun destroyPage(container: ViewGroup, index: Int, page: View)
    }
}
