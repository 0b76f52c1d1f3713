/*
 * Looks up the book library's images and fonts by name in the current asset pack and answers null
 * when none is found, so the library can fall back on its own resources.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.BitmapFactory
import fi.selbenix.booklibraryui.FontResourceProvider
import fi.selbenix.booklibraryui.ImageResourceProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface

/**
 * The book library's images and fonts from the app's asset pack ("[name].png", "[name].ttf").
 */
class BooksResourceProvider(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") userProfile: UserProfile,
) : ImageResourceProvider, FontResourceProvider {
    override fun image(name: String): Drawable? {
        // Null when there is no pack yet, the pack lacks the file, or the file cannot be decoded
        // as a bitmap.
        val file = Provider.static.assetPackProvider.assetPack?.getFile("$name.png") ?: return null
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    override fun typeface(name: String): Typeface? {
        // The shared helper answers Typeface.DEFAULT for a missing font; that case is turned into
        // null here.
        return typeface(name).takeIf { it != Typeface.DEFAULT }
    }
}
