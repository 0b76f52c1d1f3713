package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Restores purchases without the user asking. The flag stays set until the restore result has
 * been shown (or silenced) by SubscriptionRestoreUiNotifier.
 */
class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically: Boolean = false

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases()
    }
}
