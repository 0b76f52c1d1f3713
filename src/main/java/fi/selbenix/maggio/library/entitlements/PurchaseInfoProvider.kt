/*
 * Narrows the gateway's current store purchases down to the paywall's subscription products,
 * matching on product identifier. With no subscription products configured, the list is empty.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.io.model.PaywallConfiguration

/**
 * Tells which of the paywall's products the user has bought.
 */
interface PurchaseInfoProvider {
    val purchaseDescriptions: InAppPurchaseDescriptions
}

class PurchaseInfoProviderImpl(
    private val purchasedProductsGateway: UserProfilePurchasedProductsGateway,
    private val iapProducts: PaywallConfiguration.IapProducts,
) : PurchaseInfoProvider {
    override val purchaseDescriptions: InAppPurchaseDescriptions
        get() {
            // Computed again on every read, so it always follows the gateway's latest purchases.
            val identifiers = iapProducts.subscriptionProducts.orEmpty().map { it.identifier }
            return InAppPurchaseDescriptions(
                purchasedProductsGateway.purchasedProducts.filter { it.productIdentifier in identifiers }
            )
        }
}
