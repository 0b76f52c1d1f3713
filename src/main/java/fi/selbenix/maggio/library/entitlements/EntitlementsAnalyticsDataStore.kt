/*
 * Saves a string-keyed map as Gson JSON under one key of a private preferences file. It is parsed
 * again on every read of the property.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log

/**
 * Keeps the last analytics data of the entitlements service, so it is at hand from the next
 * launch on.
 */
class EntitlementsAnalyticsDataStore(context: Context, private val gson: Gson) {
    private val preferences = context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

    var analyticsData: Map<String, Any>?
        get() {
            val json = preferences.getString(KEY_ANALYTICS_DATA, null) ?: return null
            return try {
                // Stored text that Gson cannot parse is logged and read as null. The bad text
                // stays in place until the next write.
                gson.fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)
            } catch (e: Exception) {
                Log.warn(e)
                null
            }
        }
        set(value) = preferences.edit {
            // Writing null removes the key rather than storing anything. edit applies the change
            // asynchronously, since it does not ask for a commit.
            if (value == null) remove(KEY_ANALYTICS_DATA) else putString(KEY_ANALYTICS_DATA, gson.toJson(value))
        }

    private companion object {
        const val KEY_ANALYTICS_DATA = "analytics_data"
    }
}
