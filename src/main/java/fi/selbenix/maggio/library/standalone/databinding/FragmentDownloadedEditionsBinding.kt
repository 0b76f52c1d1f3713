/*
 * Inflates the downloaded-editions layout and holds its root, its list and its empty-state text,
 * each found by id under the root.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/**
 * View binding of layout fragment_downloaded_editions.
 */
class FragmentDownloadedEditionsBinding private constructor(
    val root: FrameLayout,
    val recyclerView: RecyclerView,
    val empty: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDownloadedEditionsBinding {
            // Inflating against the parent without attaching gives the root layout params from
            // that parent; a root that is not a FrameLayout fails the cast.
            val root = inflater.inflate(R.layout.fragment_downloaded_editions, parent, false) as FrameLayout
            // With a null parent, nothing is attached.
            if (attachToParent) parent?.addView(root)
            return FragmentDownloadedEditionsBinding(root, root.editionsView(R.id.recycler_view), root.editionsView(R.id.empty))
        }
    }
}
