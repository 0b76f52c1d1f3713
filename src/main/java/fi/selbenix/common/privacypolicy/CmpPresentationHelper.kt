package fi.selbenix.common.privacypolicy

import android.view.View

import androidx.fragment.app.FragmentManager

/**
 * Interface for internal communication between the view and consent manager.
 */
interface CmpPresentationHelper {

    fun showView(view: View)

    fun removeView(view: View)

    /**
     * Null once the presenter is gone.
     */
    val fragmentManager: FragmentManager?
}
