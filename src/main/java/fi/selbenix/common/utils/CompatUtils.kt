package fi.selbenix.common.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /**
     * The fragment manager holding [fragment], or null when it is not added to one.
     */
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.parentFragmentManager else null
}
