package fi.selbenix.swiper

import android.view.View
import android.view.ViewGroup

/**
 * A horizontally paged sequence of views; [Delegate] hears which page is shown and how far a pan
 * has moved between two pages.
 */
interface Swiper {
    interface Delegate {
        fun onPageDidAppear(pageNumber: Int)
        fun onPageDidDisappear(pageNumber: Int)

        /**
         * [percent] runs from 0 (at [fromIndex]) to 1 (at [toIndex] = fromIndex + 1); [toIndex] is
         * -1 past the last page.
         */
        fun onPan(percent: Float, fromIndex: Int, toIndex: Int)
    }

    /** Makes the pages. */
    interface Adapter {
        val pageCount: Int
        fun createPage(container: ViewGroup, index: Int): View
        fun destroyPage(container: ViewGroup, index: Int, page: View)
    }
}
