package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The pull-to-refresh container of an editions list. With a scroll view set, a pull refreshes only
 * when that view is at its top.
 */
class RefreshableEditionsContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {
    private var scrollView: View? = null

    fun setScrollView(view: View) {
        scrollView = view
    }

    override fun canChildScrollUp(): Boolean =
        scrollView?.canScrollVertically(-1) ?: super.canChildScrollUp()
}
