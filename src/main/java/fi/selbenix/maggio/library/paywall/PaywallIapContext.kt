package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * What one screen's purchase manager shares with its purchase views: the store's products, the
 * restore result and purchase failures.
 *
 * @param notFromInitialRestore false while the restore at launch is running; a subscription it
 * finds doesn't reach [restoredActiveSubscriptionCallback].
 * @param restoreCallback gets the purchases found (null on failure) and whether the restore failed.
 */
class PaywallIapContext(
    private val notFromInitialRestore: () -> Boolean,
    private val restoreCallback: (InAppPurchaseDescriptions?, Boolean) -> Unit,
) {
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null
    var purchaseErrorListener: PurchaseErrorListener? = null

    /**
     * The store's products, set by the purchase manager once loaded.
     */
    var products: List<InAppBillingProduct> = emptyList()

    fun productForIdentifier(identifier: String): InAppBillingProduct? =
        products.firstOrNull { it.identifier == identifier }

    fun onRestoreFinished(descriptions: InAppPurchaseDescriptions?, didFail: Boolean) {
        // Read before restoreCallback, which ends the launch restore.
        val userRequested = notFromInitialRestore()
        restoreCallback(descriptions, didFail)
        if (!didFail && userRequested && !descriptions?.subscriptions.isNullOrEmpty()) {
            restoredActiveSubscriptionCallback?.invoke()
        }
    }

    fun onPurchaseFailed(productIdentifier: String?) {
        purchaseErrorListener?.onPurchaseError(productIdentifier)
    }

    interface PurchaseErrorListener {
        fun onPurchaseError(productIdentifier: String?)
    }
}
