package fi.selbenix.maggio.library.news.paywall

/**
 * The metered-article or paywall overlay shown over an article page.
 */
object PaywallMeterOverlay {
    /**
     * Hears what the overlay asks for: a purchase, restoring purchases, the purchase flow, sign-in,
     * registration, a reset of the meter.
     */
    interface Listener {
        fun onRestorePurchases()
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallMeterSignIn(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
        fun onResetMeterClicked()
    }
}
