package fi.selbenix.common.ui

import fi.selbenix.common.IntSize

/**
 * Asks the image server for an image scaled to a screen: the query parameters width, height,
 * density and mode are added to the image URL, after any query it has. [ScaledImageMode.FIT]
 * fits the whole image inside the size.
 */
object ScaledImageUrlProvider {
    enum class ScaledImageMode(val value: String) {
        FIT("fit"),
    }

    fun scaledImageUrl(url: String, size: IntSize, density: Int, scaledImageMode: ScaledImageMode): String {
        val separator = when {
            !url.contains('?') -> "?"
            url.endsWith('?') || url.endsWith('&') -> ""
            else -> "&"
        }
        return "$url${separator}width=${size.width}&height=${size.height}&density=$density&mode=${scaledImageMode.value}"
    }
}
