/*
 * Wraps an already inflated view as this layout's binding; the layout's root is itself the
 * progress bar.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.View
import android.widget.ProgressBar

/**
 * View binding of layout m_preparing_spinner.
 */
class MPreparingSpinnerBinding private constructor(val root: ProgressBar) {
    companion object {
        @JvmStatic
        fun bind(view: View): MPreparingSpinnerBinding = MPreparingSpinnerBinding(view as ProgressBar)
    }
}
