package fi.selbenix.common.privacypolicy

/**
 * A consent management platform from an optional module, loaded by class name; [id] names it.
 */
interface ExternalCmp : PrivacyPolicyConsentInterface {
    val id: String
}
