package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Strings in the app's preferred locale, readable without an activity. A null locale leaves the
 * context's resources and the default locale in use.
 */
class StringProvider(context: Context, private val preferredLocale: Locale?) {
    private val resources: Resources =
        if (preferredLocale == null) {
            context.resources
        } else {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(preferredLocale)
            context.createConfigurationContext(configuration).resources
        }

    fun getString(@StringRes id: Int): String = resources.getString(id)

    fun getString(@StringRes id: Int, vararg formatArgs: Any): String = resources.getString(id, *formatArgs)

    fun getLocale(): Locale = preferredLocale ?: Locale.getDefault()
}
