package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

/**
 * The typefaces a layout names: those given, else the asset pack's font of that name.
 */
class Fonts(private val fonts: List<Pair<String, Typeface>>) {
    fun typeface(name: String): Typeface =
        fonts.firstOrNull { it.first == name }?.second ?: fi.selbenix.maggio.library.assetpacks.typeface(name)
}
