/*
 * Inflates a latest-edition row, a LinearLayout with a cover image, a progress bar, a title, and
 * read and delete buttons, and binds those five views.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R

/**
 * View binding of layout m_recycler_latest_edition.
 */
class MRecyclerLatestEditionBinding private constructor(
    val root: LinearLayout,
    val latestEditionImage: ImageView,
    val latestEditionProgress: ProgressBar,
    val latestEditionTitle: TextView,
    val latestEditionReadButton: Button,
    val latestEditionDeleteButton: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MRecyclerLatestEditionBinding {
            // Inflated against the parent for its layout params without attaching; the root must
            // be a LinearLayout.
            val root = inflater.inflate(R.layout.m_recycler_latest_edition, parent, false) as LinearLayout
            // Attached by hand only when asked; a null parent skips it.
            if (attachToParent) parent?.addView(root)
            // The lookups follow the constructor's order, and each cast fails on a missing id or
            // on a view of another type.
            return MRecyclerLatestEditionBinding(
                root,
                root.editionsView(R.id.latest_edition_image),
                root.editionsView(R.id.latest_edition_progress),
                root.editionsView(R.id.latest_edition_title),
                root.editionsView(R.id.latest_edition_read_button),
                root.editionsView(R.id.latest_edition_delete_button),
            )
        }
    }
}
