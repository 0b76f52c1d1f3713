package fi.selbenix.ads.interfaces

import org.json.JSONObject

/**
 * Interface for MRAID app events. Advertisements can use these to trigger app actions.
 */
sealed interface MraidAppEvent {
    /**
     * Open the sign-in view.
     */
    data object OpenSignIn : MraidAppEvent

    /**
     * Close the advertisement view.
     */
    data object Close : MraidAppEvent

    /**
     * Set swiping enabled for the ad view.
     */
    data class SetSwipingEnabled(
        val isSwipingEnabled: Boolean,
    ) : MraidAppEvent

    /**
     * Set consent for the ad view.
     */
    data class SetConsent(
        val consentJson: String,
    ) : MraidAppEvent

    /**
     * Insert news article ads for the ad view.
     */
    data class InsertNewsArticleAds(
        val payload: JSONObject,
    ) : MraidAppEvent

    /**
     * Place a news article ad for the ad view.
     */
    data class PlaceNewsArticleAd(
        val payload: JSONObject,
    ) : MraidAppEvent
}
