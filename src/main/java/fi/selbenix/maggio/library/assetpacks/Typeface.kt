package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface
import fi.selbenix.maggio.library.Provider

/**
 * The font [name] from the asset pack's file "[name].ttf"; the default font when the pack has
 * none.
 */
fun typeface(name: String): Typeface =
    Provider.static.assetPackProvider.assetPack?.getFile("$name.ttf")?.let { Typeface.createFromFile(it) }
        ?: Typeface.DEFAULT
