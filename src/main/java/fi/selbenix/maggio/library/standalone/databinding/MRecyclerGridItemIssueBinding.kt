/*
 * Binds a grid item's LinearLayout root: its image, loading progress, name text and a nested
 * spinner binding. inflate makes the view and then delegates to bind, which also works on an
 * existing item view.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R

/**
 * View binding of layout m_recycler_grid_item_issue.
 */
class MRecyclerGridItemIssueBinding private constructor(
    val root: LinearLayout,
    val mImage: ImageView,
    val mIssueLoadingProgress: ProgressBar,
    val mPreparingSpinner: MPreparingSpinnerBinding,
    val mName: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MRecyclerGridItemIssueBinding {
            // Unattached inflation against the parent gives the root its layout params.
            val root = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): MRecyclerGridItemIssueBinding {
            // The view passed in must be the item's LinearLayout root, or the cast throws.
            val root = view as LinearLayout
            // The nested spinner is bound through MPreparingSpinnerBinding, so the view at
            // m_preparing_spinner must be a ProgressBar.
            return MRecyclerGridItemIssueBinding(
                root,
                root.editionsView(R.id.m_image),
                root.editionsView(R.id.m_issue_loading_progress),
                MPreparingSpinnerBinding.bind(root.editionsView(R.id.m_preparing_spinner)),
                root.editionsView(R.id.m_name),
            )
        }
    }
}
