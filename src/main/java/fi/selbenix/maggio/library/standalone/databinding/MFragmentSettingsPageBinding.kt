/*
 * Inflates the settings-page layout, a LinearLayout with a toolbar, a close button and a recycler
 * list, and binds those views.
 */
package fi.selbenix.maggio.library.standalone.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/**
 * View binding of layout m_fragment_settings_page.
 */
class MFragmentSettingsPageBinding private constructor(
    val root: LinearLayout,
    val settingsToolbar: ViewGroup,
    val settingsCloseButton: Button,
    val settingsRecyclerView: RecyclerView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MFragmentSettingsPageBinding {
            // Inflated against the parent for layout params, then attached by hand only when asked
            // and when a parent is given.
            val root = inflater.inflate(R.layout.m_fragment_settings_page, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            // ViewCompat.requireViewById throws when an id is missing, so a layout lacking one of
            // these views fails here at once.
            return MFragmentSettingsPageBinding(
                root,
                ViewCompat.requireViewById(root, R.id.settings_toolbar),
                ViewCompat.requireViewById(root, R.id.settings_close_button),
                ViewCompat.requireViewById(root, R.id.settings_recycler_view),
            )
        }
    }
}
