package fi.selbenix.common.analytics

import android.content.SharedPreferences
import java.util.UUID

/**
 * A random id made on first use and kept in [preferences], so it lasts until the app's data is
 * cleared.
 */
class AppInstallIdentifier(private val preferences: SharedPreferences) {
    val id: String by lazy {
        preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY, it).apply()
        }
    }

    private companion object {
        const val KEY = "app_install_identifier"
    }
}
