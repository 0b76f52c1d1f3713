package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A strip under the article top bar: the remaining free articles text and a "get access" button.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(
    context: Context?,
    backgroundColor: Int,
    textColor: Int,
) : LinearLayout(context) {
    private val textView = TextView(context)
    private val getAccessButton = Button(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(backgroundColor)
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        textView.setTextColor(textColor)
        getAccessButton.setTextColor(textColor)
        getAccessButton.isAllCaps = false
        getAccessButton.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(getAccessButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnGetAccessClickListener(listener: () -> Unit) {
        getAccessButton.setOnClickListener { listener() }
    }

    fun setText(text: String) {
        textView.text = text
    }

    /** A null text hides the button. */
    fun setGetAccessText(text: String?) {
        getAccessButton.text = text
        getAccessButton.visibility = if (text == null) GONE else VISIBLE
    }
}
