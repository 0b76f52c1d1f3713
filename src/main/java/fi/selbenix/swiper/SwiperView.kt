package fi.selbenix.swiper

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager view of a [SwiperViewController]; swiping by touch can be turned off.
 */
class SwiperView(context: Context) : ViewPager(context) {
    var swipeEnabled: Boolean = true

    fun setCurrentPageIndex(index: Int, animated: Boolean) {
        setCurrentItem(index, animated)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        swipeEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        swipeEnabled && super.onTouchEvent(ev)
}
