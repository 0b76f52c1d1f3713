/*
 * Describes one native page: a sized image, a collection of link layers each carrying a URL, and
 * an optional animated scroll button name. A link layer is either a rectangle area or a named
 * image.
 */
package fi.selbenix.ads

import fi.selbenix.common.IntSize

data class NativePageConfig(
    val image: Image,
    val links: Collection<LinkLayer>,
    val animatedScrollButtonName: String?,
) {
    data class Image(
        val name: String,
        val size: IntSize,
    )

    /**
     * Sealed, so every implementation must be declared in this package and module; LinkRect and
     * LinkImage are the two given here.
     */
    sealed interface LinkLayer {
        val url: String

        sealed interface Rect : LinkLayer {
            val rect: DoubleRect
        }

        sealed interface Image : LinkLayer {
            val imageName: String
        }
    }

    data class LinkRect(
        override val url: String,
        override val rect: DoubleRect,
    ) : LinkLayer.Rect

    data class LinkImage(
        override val url: String,
        override val imageName: String,
    ) : LinkLayer.Image
}
