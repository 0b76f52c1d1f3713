/*
 * One trigger rule: the event names it matches and an optional consent key.
 */
package fi.selbenix.userreportanalytics

data class EventSpec(
    val triggers: List<String>,
    val requiredPrivacyPolicyConsentKey: String?,
)
