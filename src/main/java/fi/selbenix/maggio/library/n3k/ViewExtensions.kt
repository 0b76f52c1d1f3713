package fi.selbenix.maggio.library.n3k

import android.view.View
import android.view.ViewGroup

/**
 * Detaches the view from its parent; does nothing when it has none.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
