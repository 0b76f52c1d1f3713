/*
 * Forwards chosen analytics events to a UserReport instance as screen views, and keeps its
 * anonymous-tracking flag in step with privacy consent. create reads the userreport block of the
 * external analytics settings and returns no logger when that block or the publisher or media id
 * is missing. It reuses or creates one shared UserReport and passes on the parsed specs, the
 * section mapping and the consent settings. onEvent checks the enabled flag and the matching
 * specs, then evaluateEventSpec picks a section or plain screen view. The session and attribute
 * callbacks do nothing.
 */
package fi.selbenix.userreportanalytics

import android.content.Context
import com.audienceproject.userreport.UserReport
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.safeUncheckedCast
import fi.selbenix.common.utils.allLetTuple

class UserReportAnalyticsEventLogger(
    private val userReport: UserReport,
    private val isEnabled: Boolean,
    private val eventSpecs: List<EventSpec>,
    private val sectionIdMapping: Map<String, String>,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val requiredPrivacyPolicyConsentKey: String?,
) : LibraryEventLogger {

    /**
     * If either the consent interface or the required key is null, the flag is left as it was;
     * otherwise tracking turns anonymous exactly when the key lacks consent.
     */
    private val privacyPolicyConsentListener =
        object : PrivacyPolicyConsentListener {
            override fun onPrivacyPolicyChanged(
                iabString: String,
                usString: String,
                acceptedKeys: List<String>,
            ) {
                val (privacyPolicyConsent, privacyPolicyConsentKey) = allLetTuple(
                    privacyPolicyConsent,
                    requiredPrivacyPolicyConsentKey,
                ) ?: return
                userReport.anonymousTracking =
                    !privacyPolicyConsent.hasPrivacyConsentForKey(privacyPolicyConsentKey)
            }
        }

    init {
        privacyPolicyConsent?.addListener(privacyPolicyConsentListener)
    }

    override fun onCreate(context: Context) {
        // no-op
    }

    override fun startSession() {
        // no-op
    }

    override fun resumeSession() {
        // no-op
    }

    override fun endSession() {
        // no-op
    }

    override fun setSignedIn(isSignedIn: Boolean) {
        // no-op
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any?>) {
        // no-op
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        // no-op
    }

    override fun onEvent(event: Event) {
        if (!this.isEnabled) {
            return
        }

        // Every matching spec triggers its own evaluation, so a name listed in two specs is
        // tracked twice. A spec with a required consent key is tracked only while that key is
        // consented to.
        this.eventSpecs.forEach {
            val key = it.requiredPrivacyPolicyConsentKey
            // A spec with no key matches on the name alone. A spec with a key never matches when
            // no consent interface was supplied, because the safe call yields null, which is not
            // true.
            if (it.triggers.contains(event.name) && (key == null || privacyPolicyConsent?.hasPrivacyConsentForKey(key) == true)) {
                evaluateEventSpec(event)
            }
        }
    }

    private fun evaluateEventSpec(event: Event) {
        // Example: with mapping A to s1, an event whose ProductTag is A is tracked as section s1;
        // a missing or unmapped tag falls back to a plain screen view.
        val productTag = event.attributes?.get("ProductTag")
        val sectionId = productTag?.let { sectionIdMapping[it] }
        if (sectionId != null) {
            userReport.trackSectionScreenView(sectionId)
        } else {
            userReport.trackScreenView()
        }
    }

    companion object {
        fun create(
            context: Context,
            analyticsConfig: HttpAnalyticsConfiguration,
            ppci: PrivacyPolicyConsentInterface?,
        ): UserReportAnalyticsEventLogger? {
            @Suppress("UNCHECKED_CAST")
            val userReportExternalSettings = run {
                // Either a missing external settings map or a missing userreport entry makes
                // create return null.
                val external = analyticsConfig.external ?: return null
                external["userreport"] ?: return null
            } as Map<String, Any?>

            // Empty or non-string ids count as missing, so no logger is built.
            val publisherId =
                (userReportExternalSettings["publisher_id"] as? String)?.takeIf { it.isNotEmpty() } ?: return null
            val mediaId = (userReportExternalSettings["media_id"] as? String)?.takeIf { it.isNotEmpty() }
                ?: return null
            // A null cast result gives an empty mapping, so every event is tracked as a plain
            // screen view.
            val sectionIdMapping: Map<String, String> =
                safeUncheckedCast<Map<String, String>>(userReportExternalSettings["section_id_mapping"])
                    ?: mapOf()
            // The logger stays enabled unless disabled is explicitly true.
            val isDisabled = (userReportExternalSettings["disabled"] as? Boolean) ?: false
            val eventSpecs: List<EventSpec> =
                safeUncheckedCast<List<Map<String, Any?>>>(userReportExternalSettings["events"])
                    ?.let {
                        parseEventSpecs(it)
                    } ?: emptyList()
            val requiredPrivacyPolicyConsentKey: String? =
                userReportExternalSettings["required_privacy_policy_consent_key"] as? String
            // Track anonymously unless consent for the required key has been given
            val anonymousTracking =
                !(requiredPrivacyPolicyConsentKey?.let { ppci?.hasPrivacyConsentForKey(it) } ?: false)

            // The instance is checked again inside the lock, so concurrent callers create at most
            // one UserReport. When an instance already exists, the ids and anonymous flag computed
            // here are not applied to it.
            val userReport = UserReport.instance ?: synchronized(UserReport::class.java) {
                UserReport.instance ?: UserReport(
                    context,
                    publisherId,
                    mediaId,
                    anonymousTracking,
                ).also {
                    UserReport.instance = it
                }
            }

            return UserReportAnalyticsEventLogger(
                userReport,
                !isDisabled,
                eventSpecs,
                sectionIdMapping,
                ppci,
                requiredPrivacyPolicyConsentKey,
            )
        }
    }
}
