package fi.selbenix.editions.reader.model

/**
 * A size in pixels.
 */
class Size(@JvmField val width: Float, @JvmField val height: Float)
