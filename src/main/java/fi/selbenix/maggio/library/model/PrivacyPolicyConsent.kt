package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.JsonObject
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.privacypolicy.externalCmp

/**
 * The consent manager the appconfig names in [externalCmpConfig] (the CMP's id), configured with
 * [config]; null when none is named or it can't be loaded.
 */
fun createPrivacyPolicyConsent(
    config: JsonObject?,
    externalCmpConfig: String?,
    context: Context,
    sharedPreferences: SharedPreferences,
    appSetInfo: AppSetInfo,
): PrivacyPolicyConsentInterface? {
    val cmpId = externalCmpConfig?.takeIf { it.isNotBlank() } ?: return null
    return externalCmp(cmpId, config?.toString() ?: "{}", context, sharedPreferences, appSetInfo)
}

/**
 * Keeps the consent a consent web view sends: the IAB strings under the IAB standard keys (which
 * ad SDKs read from the default preferences) and the accepted consent keys.
 */
class PrivacyPolicyConsent(private val preferences: SharedPreferences) {
    fun setConsentData(tcString: String, usString: String, gppString: String, gppSid: String, keys: List<String>) {
        preferences.edit {
            putString("IABTCF_TCString", tcString)
            putString("IABUSPrivacy_String", usString)
            putString("IABGPP_HDR_GppString", gppString)
            putString("IABGPP_GppSID", gppSid)
            putStringSet(KEY_ACCEPTED_KEYS, keys.toSet())
        }
    }

    private companion object {
        const val KEY_ACCEPTED_KEYS = "privacy_policy_consent_keys"
    }
}
