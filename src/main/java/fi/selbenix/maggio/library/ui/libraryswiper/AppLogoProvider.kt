package fi.selbenix.maggio.library.ui.libraryswiper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * The app's logo: the drawable resource m_app_logo when the app has one.
 */
class AppLogoProvider {
    @SuppressLint("DiscouragedApi")
    fun appLogo(context: Context): Drawable? {
        val id = context.resources.getIdentifier("m_app_logo", "drawable", context.packageName)
        return if (id != 0) ContextCompat.getDrawable(context, id) else null
    }
}
