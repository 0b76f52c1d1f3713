package fi.selbenix.maggio.library.n3k

import android.content.res.Resources

/** A point, in density-independent pixels. */
interface LayoutPoint {
    var x: Double
    var y: Double

    fun moving(dx: Double, dy: Double): LayoutPoint
}

/** A width and height, in density-independent pixels. */
interface Size {
    val width: Double
    val height: Double
}

data class LayoutSize(override val width: Double, override val height: Double) : Size

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

/** Density-independent pixels to the device's pixels. */
fun dpToPixels(dp: Double): Double = dp * Resources.getSystem().displayMetrics.density
