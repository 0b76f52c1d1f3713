package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The privacy policy presenter of the library: the consent platform, when it can present its
 * views, shown through [helper]. There is none without a consent UI in the app config.
 */
object PrivacyPolicyPresenterFactory {
    fun privacyPolicyPresenter(helper: CmpPresentationHelper, appConfig: AppConfig?): PrivacyPolicyPresenterInterface? {
        if (appConfig?.consentUIConfig == null) return null
        val presenter = Provider.async?.privacyPolicyConsent as? PrivacyPolicyPresenterInterface ?: return null
        CmpPresentationHelperHolder.presentationHelper = helper
        return presenter
    }
}
