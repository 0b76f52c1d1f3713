/*
 * Inflates the editions-product layout and binds its refresh container, recycler list, empty-state
 * text and loading spinner under a FrameLayout root.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainer

/**
 * View binding of layout m_fragment_editions_product.
 */
class MFragmentEditionsProductBinding private constructor(
    val root: FrameLayout,
    val mIssuesRefreshContainer: RefreshableEditionsContainer,
    val mRecyclerView: RecyclerView,
    val mEmpty: TextView,
    val mLoading: ProgressBar,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MFragmentEditionsProductBinding {
            // Unattached inflation against the parent gives the root its layout params; the root
            // must be a FrameLayout or the cast throws.
            val root = inflater.inflate(R.layout.m_fragment_editions_product, parent, false) as FrameLayout
            // Attached by hand only when asked and when a parent exists.
            if (attachToParent) parent?.addView(root)
            // Each editionsView call takes its type from the constructor parameter in the same
            // position, so reordering the ids breaks the casts.
            return MFragmentEditionsProductBinding(
                root,
                root.editionsView(R.id.m_issues_refresh_container),
                root.editionsView(R.id.m_recycler_view),
                root.editionsView(R.id.m_empty),
                root.editionsView(R.id.m_loading),
            )
        }
    }
}
