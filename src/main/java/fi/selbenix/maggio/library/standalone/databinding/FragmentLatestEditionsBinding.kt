/*
 * Inflates the latest-editions layout and binds eleven views under its root: a refresh container
 * and a scroll view, a main editions list with its card, two further lists each with a card and a
 * title, and a loading spinner. Each view is looked up once, at inflation, so callers reach them
 * as fields.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainer
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView

/**
 * View binding of layout fragment_latest_editions.
 */
class FragmentLatestEditionsBinding private constructor(
    val root: FrameLayout,
    val mIssuesRefreshContainer: RefreshableEditionsContainer,
    val mLatestIssuesScrollView: NestedScrollView,
    val mainIssuesCardView: View,
    val mainIssuesView: LatestEditionsView,
    val secondaryDateIssuesCardView: View,
    val secondaryDateIssuesTitle: TextView,
    val secondaryDateIssuesView: LatestEditionsView,
    val secondaryIssuesCardView: View,
    val secondaryIssuesTitle: TextView,
    val secondaryIssuesView: LatestEditionsView,
    val mLoading: ProgressBar,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLatestEditionsBinding {
            // Inflating against the parent without attaching gives the root that parent's layout
            // params; the layout's root must be a FrameLayout.
            val root = inflater.inflate(R.layout.fragment_latest_editions, parent, false) as FrameLayout
            // Attaching is done here by hand and is skipped when parent is null.
            if (attachToParent) parent?.addView(root)
            // The arguments follow the constructor's order, and each lookup takes its type from
            // its parameter. A missing id, or a view of another type, makes the cast in
            // editionsView throw.
            return FragmentLatestEditionsBinding(
                root,
                root.editionsView(R.id.m_issues_refresh_container),
                root.editionsView(R.id.m_latest_issues_scroll_view),
                root.editionsView(R.id.main_issues_card_view),
                root.editionsView(R.id.main_issues_view),
                root.editionsView(R.id.secondary_date_issues_card_view),
                root.editionsView(R.id.secondary_date_issues_title),
                root.editionsView(R.id.secondary_date_issues_view),
                root.editionsView(R.id.secondary_issues_card_view),
                root.editionsView(R.id.secondary_issues_title),
                root.editionsView(R.id.secondary_issues_view),
                root.editionsView(R.id.m_loading),
            )
        }
    }
}
