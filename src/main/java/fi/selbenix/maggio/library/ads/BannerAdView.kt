package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.standalone.R

/**
 * A view that wraps adViews from various providers.
 * @param adViewContainer Wrapped [AdViewContainer].
 * @param bannerWithElasticWidth If `true`, then the adView should have elastic width.
 */
@SuppressLint("ViewConstructor")
internal class BannerAdView(context: Context, private val adViewContainer: AdViewContainer, bannerWithElasticWidth: Boolean = false) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {
    private var onLayoutChangeListener : OnLayoutChangeListener? = null
    var heightChangeListener: ((Int) -> Unit)? = null
    private var previousVisibilityStatus = false

    init {
        // Elastic banners fill the parent's width; others take the ad's own width.
        layoutParams = LayoutParams(if (bannerWithElasticWidth) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun addAdViewAsSubviewIfPossible() {
        // The ad view is added at most once. Further load callbacks do nothing while a child is
        // present, until invalidateBanner or dispose removes it.
        if (childCount != 0) return
        adViewContainer.view?.let { view ->
            val viewHeight = view.layoutParams?.height ?: 0
            // Bottom spacing only applies when the ad has real height: an explicit height above 1
            // px, a measured height above 1 px, or WRAP_CONTENT. A 0 or 1 px placeholder,
            // MATCH_PARENT, or missing layout params (treated as 0) get no spacing.
            if (viewHeight > 1 || view.height > 1 || viewHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                setPadding(
                    0, 0, 0,
                    context.resources.getDimensionPixelSize(
                        R.dimen.m_list_news_vertical_spacing
                    )
                )
            }

            // Drops the listener from an earlier add, so height changes are not reported twice
            // after re-adding.
            onLayoutChangeListener?.let {
                view.removeOnLayoutChangeListener(onLayoutChangeListener)
            }

            view.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                var first = true
                override fun onLayoutChange(
                    ignoredView: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    val newHeight = bottom - top
                    val oldHeight = oldBottom - oldTop
                    // The first layout is always reported, even if the height is unchanged. For
                    // example, 0→250 reports 250, and a later 250→250 is skipped.
                    if (newHeight != oldHeight || first) {
                        first = false
                        heightChangeListener?.invoke(newHeight)
                    }
                }
            }.also { layoutChangeListener -> onLayoutChangeListener = layoutChangeListener })

            if (view.parent != null) {
                // The ad view may already be in another container; it has to be removed
                // from there before it can be added to this one.
                Log.warn {
                    "view already has a parent, removing it"
                }
                view.removeFromParent()
            }

            addView(view)
        }
    }

    private fun forwardVisibilityState() {
        // With no ad view added yet, no state is recorded. The first time a visible ad is checked,
        // it then triggers didAppear.
        if (childCount == 0) {
            return
        }
        val newVisibilityState = isAdVisible()
        // didAppear and didDisappear fire only on a change of visibility, not on every scroll.
        if (newVisibilityState == previousVisibilityStatus) {
            return
        }
        if (newVisibilityState) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }
        previousVisibilityStatus = newVisibilityState
    }

    /**
     * Check if the adView is visible.
     * @return `true` if the adView is visible, otherwise `false`.
     */
    private fun isAdVisible(): Boolean = adViewContainer.view?.getGlobalVisibleRect(Rect()) ?: false

    /**
     * Cleanup this view, preparing for the view to never be used again.
     *
     * The wrapped ad view container is disposed, the ad view is removed from this view
     * and the height change listener is notified of a height of zero.
     */
    fun dispose() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
        // Reporting 0 lets the owner collapse the space the banner took. invalidateBanner does not
        // send this.
        heightChangeListener?.invoke(0)
    }

    /**
     * Disposes the wrapped ad view container and removes the ad view from this view.
     */
    fun invalidateBanner() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
    }

    /**
     * Check if this view is currently in a position to be visible to our users.
     *
     * Considers just whether this view is currently inside a parent container or not,
     * but not whether this view is within the viewport or not.
     *
     * @return `true` if it's in a visible position, otherwise `false`.
     */
    val isInAVisiblePosition: Boolean
        get() = parent != null

    /**
     * Loads the ad and adds its view to this view once it is available.
     */
    fun load() {
        adViewContainer.load { addAdViewAsSubviewIfPossible() }
    }

    /**
     * Preloads the ad and adds its view to this view once it is available.
     */
    fun preload() {
        adViewContainer.preload { addAdViewAsSubviewIfPossible() }
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Visibility is re-checked on every scroll. The listener is removed on detach, so a
        // detached banner gets no callbacks.
        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(this)
        // Checked after detaching, so a banner that leaves the window can report didDisappear.
        forwardVisibilityState()
    }
}
