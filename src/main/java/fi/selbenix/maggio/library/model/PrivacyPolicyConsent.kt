package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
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
