package fi.selbenix.maggio.library.news.paywall

/**
 * The metered-article or paywall overlay shown over an article page.
 */
object PaywallMeterOverlay {
    /** Hears what the overlay asks for: a purchase, the purchase flow, sign-in, registration. */
    interface Listener {
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallMeterSignIn(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
        fun onResetMeterClicked()
    }
}
