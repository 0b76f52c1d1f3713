package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh around an editions list; the pull starts only when [setScrollView]'s view is
 * scrolled to its top.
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
