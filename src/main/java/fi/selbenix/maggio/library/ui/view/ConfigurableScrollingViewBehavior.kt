package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.AppBarLayout

/**
 * Lays a scrolling view out under an AppBarLayout and scrolls with it.
 */
class ConfigurableScrollingViewBehavior @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppBarLayout.ScrollingViewBehavior(context, attrs)
