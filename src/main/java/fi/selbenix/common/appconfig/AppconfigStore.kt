package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import kotlinx.serialization.KSerializer

/**
 * The last app configuration received, kept as JSON in [sharedPreferences].
 */
class AppconfigStore<T>(
    private val serializer: KSerializer<T>,
    private val sharedPreferences: SharedPreferences,
) {
    /**
     * Null when none is stored or the stored one can't be read.
     */
    val appconfig: T?
        get() = sharedPreferences.getString(KEY, null)?.let { json ->
            try {
                JsonSerialization.default.decodeFromString(serializer, json)
            } catch (e: Exception) {
                Log.warn(e)
                null
            }
        }

    /**
     * Keeps [json], as received, as the app configuration.
     */
    fun store(json: String) {
        sharedPreferences.edit().putString(KEY, json).apply()
    }

    private companion object {
        const val KEY = "appconfig"
    }
}
