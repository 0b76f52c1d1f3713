package fi.selbenix.firebaseanalytics

/**
 * When an event named in [triggers] is written, the Firebase event [event] is logged with
 * [parameters]; with [requiredPrivacyPolicyConsentKey], only while the user consents to that key.
 */
data class EventSpec(
    val triggers: List<String>,
    val event: String,
    val parameters: Map<String, Any?>,
    val requiredPrivacyPolicyConsentKey: String?,
)
