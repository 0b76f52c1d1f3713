package fi.selbenix.common.privacypolicy

interface PrivacyPolicyConsentListener {
    /**
     * Called with the IAB and US privacy strings and the accepted consent keys each time consent
     * changes.
     */
    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>)
}
