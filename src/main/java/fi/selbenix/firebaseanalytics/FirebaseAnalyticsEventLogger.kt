/*
 * Turns the app's analytics events into Firebase Analytics events. The companion's create reads
 * the event specs from the analytics configuration. onCreate must run before onEvent, because the
 * Firebase instance stays null until then. Each incoming event is checked against every spec and
 * the consent it needs, and each matching spec's parameters are packed into a Bundle.
 */
package fi.selbenix.firebaseanalytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.safeUncheckedCast

/**
 * Logs Firebase Analytics events for the app's events that the configured [eventSpecs] name.
 * Sessions and attributes are Firebase's own business, so those calls do nothing.
 */
class FirebaseAnalyticsEventLogger(
    private val eventSpecs: List<EventSpec>,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
) : LibraryEventLogger {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    override fun onCreate(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    override fun startSession() {}

    override fun resumeSession() {}

    override fun endSession() {}

    override fun setSignedIn(isSignedIn: Boolean) {}

    override fun addExternalAttributes(externalAttributes: Map<String, Any?>) {}

    override fun removeExternalAttribute(externalAttribute: String) {}

    override fun onEvent(event: Event) {
        // Events that arrive before onCreate are dropped, not queued.
        val analytics = firebaseAnalytics ?: return
        // One event can log several Firebase events, one for each spec whose triggers contain its
        // name; a spec with no consent key always passes.
        eventSpecs.filter { event.name in it.triggers && hasConsent(it) }.forEach { spec ->
            analytics.logEvent(spec.event, bundle(spec.parameters))
        }
    }

    private fun hasConsent(spec: EventSpec): Boolean {
        val key = spec.requiredPrivacyPolicyConsentKey ?: return true
        // Without a consent interface, a spec that needs consent never logs.
        return privacyPolicyConsent?.hasPrivacyConsentForKey(key) == true
    }

    private fun bundle(parameters: Map<String, Any?>): Bundle = Bundle().apply {
        // An Int becomes a Long and other Numbers a Double, so 3 goes in as 3L and 2.5f as 2.5. A
        // Boolean goes in as the string "true" or "false", and a null value is left out.
        parameters.forEach { (key, value) ->
            when (value) {
                is String -> putString(key, value)
                is Int -> putLong(key, value.toLong())
                is Long -> putLong(key, value)
                is Number -> putDouble(key, value.toDouble())
                is Boolean -> putString(key, value.toString())
                null -> {}
                else -> putString(key, value.toString())
            }
        }
    }

    companion object {
        /**
         * From the "firebase" entry of the analytics configuration's external settings; null
         * when there is none.
         */
        fun create(
            analyticsConfig: HttpAnalyticsConfiguration,
            ppci: PrivacyPolicyConsentInterface?,
        ): FirebaseAnalyticsEventLogger? {
            val settings = safeUncheckedCast<Map<String, Any?>>(analyticsConfig.external?.get("firebase")) ?: return null
            // Without an events list the logger is still created, but with no specs, so it logs
            // nothing.
            val eventSpecs = safeUncheckedCast<List<Map<String, Any?>>>(settings["events"])
                ?.let { FirebaseAnalyticsEventLoggerKt.parseEventSpecs(it) }
                ?: emptyList()
            return FirebaseAnalyticsEventLogger(eventSpecs, ppci)
        }
    }
}
