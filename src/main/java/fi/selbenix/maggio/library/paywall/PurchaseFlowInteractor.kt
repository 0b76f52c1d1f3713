/*
 * Serves as the presenter's listener. Restore and purchase requests go to the purchase manager,
 * and either close request removes the view with a fade before [onPurchaseComplete] runs.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck

/**
 * Carries out what a purchase flow page asks. [onPurchaseComplete] runs when the page is closed.
 */
class PurchaseFlowInteractor @JvmOverloads constructor(
    private val presenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext?,
    private val onPurchaseComplete: (() -> Unit)? = null,
) : PurchaseFlowViewPresenter.Listener {

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onStartPurchase(productIdentifier: String) {
        val product = iapContext?.productForIdentifier(productIdentifier)
        // When there is no purchase context, no loaded product with that id, or no purchase
        // manager, the page is told at once that the purchase failed.
        if (iapContext == null || product == null || purchaseManager == null) {
            presenter.onPurchaseError(productIdentifier)
            return
        }
        // The presenter is registered before the purchase starts, so a failure reported through
        // the context reaches this page.
        iapContext.purchaseErrorListener = presenter
        purchaseManager.purchaseWithSubscriptionUpgradeCheck(product)
    }

    override fun onCloseViewRequest() {
        close()
    }

    override fun onCloseButtonClicked() {
        close()
    }

    private fun close() {
        presenter.dispose(true)
        onPurchaseComplete?.invoke()
    }
}
