package fi.selbenix.maggio.library.entitlements

/**
 * The purchases found on the store account: product identifier and purchase token of each.
 */
data class InAppPurchaseDescriptions(val subscriptions: List<PurchasedProduct>?)

data class PurchasedProduct(val productIdentifier: String, val purchaseToken: String)
