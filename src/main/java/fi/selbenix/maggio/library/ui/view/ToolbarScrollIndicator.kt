package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.maggio.library.standalone.R

/**
 * A thin bar under the top bar that shows which of [numSteps] pages is shown: the indicator
 * (m_scroll_indicator) is one step wide and moves over its background (m_scroll_indicator_background)
 * as the pages are panned.
 */
class ToolbarScrollIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    var numSteps: Int = 0
        set(value) {
            field = value
            layoutIndicator()
        }

    private var currentStep = 0
    private var offset = 0f

    private var indicatorView: View? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        indicator()
    }

    /**
     * The layout's indicator and background, or new ones when the layout gives none.
     */
    private fun indicator(): View {
        indicatorView?.let { return it }
        if (findViewById<View>(R.id.m_scroll_indicator_background) == null) child(R.id.m_scroll_indicator_background)
        return (findViewById(R.id.m_scroll_indicator) ?: child(R.id.m_scroll_indicator)).also { indicatorView = it }
    }

    private fun child(viewId: Int): View = View(context).also {
        it.id = viewId
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setCurrentStep(step: Int) {
        currentStep = step
        offset = 0f
        layoutIndicator()
    }

    /**
     * While panning from page [fromIndex] to [toIndex] (-1 when that side has no page), [percent]
     * of the way.
     */
    fun setScrollIndicatorProgress(percent: Float, fromIndex: Int, toIndex: Int) {
        if (fromIndex < 0 || toIndex < 0) return
        currentStep = fromIndex
        offset = if (toIndex > fromIndex) percent else -percent
        layoutIndicator()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutIndicator()
    }

    private fun layoutIndicator() {
        val indicator = indicator()
        val steps = numSteps
        if (steps <= 0 || width == 0) {
            indicator.visibility = View.INVISIBLE
            return
        }
        indicator.visibility = View.VISIBLE
        val stepWidth = width / steps
        if (indicator.layoutParams.width != stepWidth) {
            indicator.layoutParams = indicator.layoutParams.also { it.width = stepWidth }
        }
        indicator.translationX = (currentStep + offset).coerceIn(0f, (steps - 1).toFloat()) * stepWidth
    }
}
