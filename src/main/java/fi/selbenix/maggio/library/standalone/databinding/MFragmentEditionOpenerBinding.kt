/*
 * Inflates the edition-opener layout, a LinearLayout holding a status text, a progress bar and a
 * close button, and binds those three views.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R

/**
 * View binding of layout m_fragment_edition_opener.
 */
class MFragmentEditionOpenerBinding private constructor(
    val root: LinearLayout,
    val editionOpenerStatus: TextView,
    val editionOpenerProgress: ProgressBar,
    val editionOpenerCloseButton: Button,
) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): MFragmentEditionOpenerBinding {
            val root = inflater.inflate(R.layout.m_fragment_edition_opener, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return MFragmentEditionOpenerBinding(
                root,
                root.editionsView(R.id.edition_opener_status),
                root.editionsView(R.id.edition_opener_progress),
                root.editionsView(R.id.edition_opener_close_button),
            )
        }
    }
}
