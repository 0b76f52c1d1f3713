package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert
import kotlin.math.min

/**
 * A rectangle.
 *
 * @param x(horizontal) position. In density-independent pixels.
 * @param y position. In density-independent pixels.
 * @param width of the rectangle. In density-independent pixels.
 * @param height of the rectangle. In density-independent pixels.
 */
data class LayoutRect(
    override var x: Double,
    override var y: Double,
    var width: Double,
    var height: Double
) : LayoutPoint {
    companion object {
        /**
         * A point is a rectangle of zero width and height.
         */
        fun point(x: Double, y: Double): LayoutPoint = LayoutRect(x, y, 0.0, 0.0)

        /**
         * One shared instance; its fields are var, so callers must not modify it.
         */
        val zero: LayoutRect by lazy {
            LayoutRect(0.0, 0.0, 0.0, 0.0)
        }

        /**
         * @param x Horizontal position, in density-independent pixels.
         * @param y Vertical position, in density-independent pixels.
         * @param size Of this rectangle, in density-independent pixels.
         */
        fun make(x: Double, y: Double, size: Size): LayoutRect =
            LayoutRect(x, y, size.width, size.height)
    }

    /**
     * Checked only at construction; later assignments to the var fields are not checked.
     */
    init {
        RAssert.assert(!x.isNaN())
        RAssert.assert(!y.isNaN())
        RAssert.assert(!width.isNaN())
        RAssert.assert(!height.isNaN())
    }

    val maxX: Double get() = x + width
    val maxY: Double get() = y + height

    /**
     * Each edge is converted and truncated separately, so the pixel width may differ by one from
     * converting the width alone.
     */
    fun toAndroidRectInPixels(): Rect = Rect(
        dpToPixels(x).toInt(),
        dpToPixels(y).toInt(),
        dpToPixels(x + width).toInt(),
        dpToPixels(y + height).toInt()
    )

    /**
     * Writes into the given Rect instead of allocating a new one.
     */
    fun toAndroidRectInPixels(rect: Rect) {
        rect.set(
            dpToPixels(x).toInt(),
            dpToPixels(y).toInt(),
            dpToPixels(x + width).toInt(),
            dpToPixels(y + height).toInt()
        )
    }

    override fun moving(dx: Double, dy: Double): LayoutRect = LayoutRect(x + dx, y + dy, width, height)

    fun inset(insets: EdgeInsets): LayoutRect {
        val insetedX = x + insets.left
        val insetedY = y + insets.top
        // No clamping: width 10 with left 4 and right 8 gives width -2.
        return copy(insetedX, insetedY, width - insets.left - insets.right, height - insets.top - insets.bottom)
    }

    /**
     * Edges are inclusive, so a point exactly on maxX or maxY is inside.
     */
    fun contains(point: LayoutPoint): Boolean =
        point.x >= x && point.y >= y && point.x <= x + width && point.y <= y + height

    fun union(other: LayoutRect): LayoutRect {
        val newX = min(x, other.x)
        val newY = min(y, other.y)
        val newMaxX = maxOf(maxX, other.maxX)
        val newMaxY = maxOf(maxY, other.maxY)
        // Example: (0, 0, 10, 10) and (5, 5, 10, 10) give (0, 0, 15, 15).
        return LayoutRect(newX, newY, newMaxX - newX, newMaxY - newY)
    }

    override fun toString(): String = "($x, $y - $width, $height)"

    /**
     * Gets the size of this rectangle.
     */
    inline val size: LayoutSize
        get() = LayoutSize(width, height)

    /**
     * Gets the origin (top-left corner) of this rectangle.
     */
    inline val origin: LayoutPoint
        get() {
            // Returns this rectangle itself, so setting x or y on the result moves the rectangle.
            return this
        }

    /**
     * Horizontal midpoint.
     */
    inline val midX: Double
        get() = x + width / 2


    /**
     * Vertical midpoint.
     */
    inline val midY: Double
        get() = y + height / 2
}
