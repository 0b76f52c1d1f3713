/*
 * Integer width and height pair, exposed to Java as plain fields.
 */
package fi.selbenix.common

data class IntSize(@JvmField val width: Int, @JvmField val height: Int)
