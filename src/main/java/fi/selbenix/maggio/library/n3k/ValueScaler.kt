package fi.selbenix.maggio.library.n3k

/**
 * Scales the specification's sizes by the user's text [scale]; fractions are of [screenWidth].
 */
class ValueScaler(val scale: Double, val screenWidth: Double) {
    fun scaled(value: Double): Double = value * scale

    fun widthFraction(fraction: Double): Double = fraction * screenWidth
}
