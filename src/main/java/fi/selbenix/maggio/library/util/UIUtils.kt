/*
 * Small view helpers: reading the theme's action bar height, converting between dp and pixels,
 * switching an AppBarLayout child's scroll flags, returning a RecyclerView to its top, and
 * colouring the status bar from the user profile. Both scroll-to-top helpers first jump near the
 * top when the list is far down, so the animated part covers only a short distance. The status bar
 * helper picks dark or light icons from the brightness of the colour it sets.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.ColorUtils
import fi.selbenix.maggio.library.UserProfile

/**
 * Resolves the theme attribute and follows references; when the theme lacks it, WRAP_CONTENT is
 * returned, which is a negative layout constant and not a pixel size.
 */
fun actionBarSize(context: Context): Int {
    val tv = TypedValue()
    return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
        TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
    } else {
        ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

fun convertDpToPixels(context: Context, dpsize: Int): Int {
    return Helpers.convertDpToPixels(context, dpsize).toInt()
}

fun enableHideBarOnScroll(
    viewGroup: ViewGroup?,
    enable: Boolean,
    snap: Boolean = false,
) {
    viewGroup?.let { viewGroup ->
        viewGroup.layoutParams = (viewGroup.layoutParams as? AppBarLayout.LayoutParams)?.apply {
            // When enabled, the bar scrolls away with the content and comes back on any downward
            // scroll, and snaps if asked; when disabled, 0 keeps the bar fixed.
            scrollFlags = if (enable) {
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    (if (snap) AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP else 0)
            } else 0
        }
    }
}

@Composable
fun pxToDp(px: Int) = with(LocalDensity.current) { px.toDp() }.value

fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
    recyclerView?.let {
        val firstView: RecyclerView.ViewHolder? =
            it.getChildAt(0)?.let(recyclerView::getChildViewHolder)

        // With no children the position is NO_POSITION (-1), which never exceeds the threshold, so
        // no jump happens.
        val firstPos: Int = firstView?.layoutPosition ?: RecyclerView.NO_POSITION
        // The jump target is three times the number of rows on screen; e.g. 6 visible rows and a
        // first position of 50 give a jump to 18, then a smooth scroll over the last 18 rows.
        val threshold: Int = it.childCount * 3

        if (firstPos > threshold)
            recyclerView.scrollToPosition(threshold)

        // Snap the first item to the top edge of the list
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
        smoothScroller.targetPosition = 0
        recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
    }
}

/**
 * Scrolls recycler view to top when views have a header items and items after them should be collapsed.
 */
fun scrollRecyclerViewToTopWithCollapsibleSections(recyclerView: RecyclerView?) {
    if (recyclerView == null) return

    val firstView: RecyclerView.ViewHolder? =
        recyclerView.getChildAt(0)?.let(recyclerView::getChildViewHolder)

    val firstPos: Int = firstView?.layoutPosition ?: RecyclerView.NO_POSITION
    val threshold: Int = recyclerView.childCount * 3

    if (firstPos > threshold) {
        recyclerView.scrollToPosition(threshold)
    }
    // Scrolls up by a fixed 10000 pixels instead of targeting position 0, so if more content than
    // that remains above, the list stops short of the top.
    recyclerView.smoothScrollBy(0, -10000)
}

fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
    val colorGroup = userProfile.appConfig?.topBarConfig?.backgroundColor
        ?: userProfile.uiConfiguration.colorsConfiguration.colorTabBarBackground
        ?: userProfile.uiConfiguration.colorsConfiguration.colorPrimaryDark
    val color = colorGroup.colorForCurrentTheme(window.context)
    window.statusBarColor = color

    val brightness = ColorUtils.perceivedBrightness(color)
    // A brightness above 0.8 means a light bar, so dark icons are requested for contrast.
    val useDarkIcons = brightness > 0.8

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val wic = window.decorView.windowInsetsController
        // The mask limits the change to the light-status-bar bit and leaves the other appearance
        // bits as they are.
        wic?.setSystemBarsAppearance(
            if (useDarkIcons) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        )
    } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (useDarkIcons) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            0
        }
    }
}
