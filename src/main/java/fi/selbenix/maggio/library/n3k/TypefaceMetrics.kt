/*
 * Measures text with one shared Paint, setting its typeface and size on each call. Both methods
 * are synchronized because they change that Paint, so concurrent calls cannot measure with each
 * other's settings.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.graphics.Typeface

/**
 * Measures text in density-independent pixels: sizes in, sizes out, no device scaling.
 */
class TypefaceMetrics {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    @Synchronized
    fun lineHeight(typeface: Typeface, size: Double): Double {
        paint.typeface = typeface
        paint.textSize = size.toFloat()
        val metrics = paint.fontMetrics
        return (metrics.descent - metrics.ascent + metrics.leading).toDouble()
    }

    @Synchronized
    fun textWidth(text: String, typeface: Typeface, size: Double): Double {
        paint.typeface = typeface
        paint.textSize = size.toFloat()
        return paint.measureText(text).toDouble()
    }
}
