package fi.selbenix.common.analytics

import android.content.Context
import fi.selbenix.common.utils.AndroidVersionUtils

object AnalyticsUtils {
    /**
     * Stores the IAB TCF consent string where ad SDKs look for it: the default shared preferences
     * under "IABTCF_TCString". A null string removes the key.
     */
    fun setIabConsentString(context: Context, iabConsentString: String?) {
        AndroidVersionUtils.legacyPreferences(context).edit().apply {
            if (iabConsentString != null) {
                putString("IABTCF_TCString", iabConsentString)
            } else {
                remove("IABTCF_TCString")
            }
        }.apply()
    }
}
