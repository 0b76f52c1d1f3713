/*
 * Inflates a layout with a top bar content frame above a content frame, and binds both
 * FrameLayouts under the LinearLayout root.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import android.widget.FrameLayout
import android.widget.LinearLayout
import fi.selbenix.maggio.library.standalone.R

/**
 * View binding of layout m_top_bar_view: a top bar above [mContentContainer].
 */
class MTopBarViewBinding private constructor(
    val root: LinearLayout,
    val mTabbarContent: FrameLayout,
    val mContentContainer: FrameLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MTopBarViewBinding {
            val root = inflater.inflate(R.layout.m_top_bar_view, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            // requireViewById throws on a missing id. The layout is inflated against the parent
            // for layout params and attached only when asked.
            return MTopBarViewBinding(root, ViewCompat.requireViewById(root, R.id.m_tabbar_content), ViewCompat.requireViewById(root, R.id.m_content_container))
        }
    }
}
