package fi.selbenix.common.ui

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object InsetUtils {
    /**
     * Calls [onInsets] with the window insets and the system bars' part of them each time they
     * reach [view].
     */
    @JvmStatic
    fun getSystemBarInsets(view: View, onInsets: (WindowInsetsCompat, Insets) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->
            onInsets(windowInsets, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()))
            windowInsets
        }
    }
}
