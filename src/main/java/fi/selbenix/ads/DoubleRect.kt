/*
 * Stores a rectangle as doubles; full() returns the unit square at origin.
 */
package fi.selbenix.ads

data class DoubleRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    companion object {
        fun full(): DoubleRect = DoubleRect(x = 0.0, y = 0.0, width = 1.0, height = 1.0)
    }
}
