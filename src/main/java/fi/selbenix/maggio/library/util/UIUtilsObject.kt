/*
 * Exposes the package's top-level UI helpers as static members of one object. Each call is written
 * fully qualified because an unqualified call inside the object would resolve to the member itself
 * and recurse.
 */
package fi.selbenix.maggio.library.util

import android.view.ViewGroup
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.UserProfile

/**
 * The UI helpers of UIUtils.kt under the name UIUtils, as Java and some Kotlin callers name them.
 */
object UIUtils {
    @JvmStatic
    fun enableHideBarOnScroll(viewGroup: ViewGroup?, enable: Boolean, snap: Boolean = false) =
        fi.selbenix.maggio.library.util.enableHideBarOnScroll(viewGroup, enable, snap)

    @JvmStatic
    @Composable
    fun pxToDp(px: Int) = fi.selbenix.maggio.library.util.pxToDp(px)

    @JvmStatic
    fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) =
        fi.selbenix.maggio.library.util.scrollRecyclerViewToTop(recyclerView)

    @JvmStatic
    fun scrollRecyclerViewToTopWithCollapsibleSections(recyclerView: RecyclerView?) =
        fi.selbenix.maggio.library.util.scrollRecyclerViewToTopWithCollapsibleSections(recyclerView)

    @JvmStatic
    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) =
        fi.selbenix.maggio.library.util.setStatusBarColorFromAppconfig(window, userProfile)
}
