package fi.selbenix.booklibraryui

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * The host's images by name, or null when it has none of that name.
 */
interface ImageResourceProvider {
    fun image(name: String): Drawable?
}

/**
 * The host's fonts by name, or null when it has none of that name.
 */
interface FontResourceProvider {
    fun typeface(name: String): Typeface?
}
