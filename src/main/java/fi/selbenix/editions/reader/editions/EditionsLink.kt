package fi.selbenix.editions.reader.editions

import android.graphics.RectF

/**
 * A link on a page; area is the tappable part in fractions (0 to 1) of the page's width and height.
 */
data class EditionsLink(val url: String, val area: RectF)
