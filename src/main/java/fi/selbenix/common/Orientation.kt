/*
 * The two screen orientations a layout can take: portrait or landscape.
 */
package fi.selbenix.common

enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
}
