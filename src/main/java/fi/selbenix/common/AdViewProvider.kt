package fi.selbenix.common

import android.content.Context

/**
 * The context and consent strings can be null until they are set.
 */
interface AdViewProvider {
    val id: String

    var context: Context?

    /**
     * Can return null when no view is created.
     */
    fun createAdView(id: String, width: Int, height: Int, options: AdViewProviderOptions?): AdViewContainer?

    fun setAdData(adData: Map<*, *>?)

    var iabConsentString: String?

    var usPrivacyConsentString: String?
}
