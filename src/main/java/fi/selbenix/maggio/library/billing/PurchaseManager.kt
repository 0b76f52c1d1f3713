/*
 * Connects to Google Play Billing once when built and loads the subscription product details into
 * the IAP context. Restoring, buying and the upgrade check all go through connect first; connect
 * queues its callbacks while one connection attempt runs, then calls them all on the UI executor.
 * Purchases the store reports, through a restore or through onPurchasesUpdated, are filtered to
 * the PURCHASED state and acknowledged when needed. They are then written to
 * UserProfilePurchasedProductsGateway. pendingProductIdentifier ties a started purchase flow to
 * the later onPurchasesUpdated callback. After dispose, every connect answers false.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProduct
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.paywall.PaywallIapContext

/**
 * Google Play Billing for the paywall's subscriptions: loads the products into the IAP context,
 * buys, and restores. Purchases found go to UserProfilePurchasedProductsGateway, from which the
 * entitlements service learns of them; access itself always comes from the entitlements.
 */
class PurchaseManager internal constructor(
    private var activity: Activity?,
    private val subscriptionProductIdentifiers: Array<String>,
    private val iapContext: PaywallIapContext,
) : PurchasesUpdatedListener {
    /**
     * The client is built from the activity's application context, so a null activity at
     * construction throws here. The store reports purchase results to this object's
     * onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity!!.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    /**
     * The connection flags and the callback queue change inside the billing callbacks only after
     * those callbacks hop to the UI executor.
     */
    private var connected = false
    private var connecting = false
    private var disposed = false
    /**
     * Completions waiting for the connection attempt in flight. Each one is called once with the
     * attempt's result and then dropped.
     */
    private val whenConnected = mutableListOf<(Boolean) -> Unit>()
    /**
     * Product of the last purchase flow that started. onPurchasesUpdated reads and clears it so
     * that a failure can name the product. It is null when no flow is pending.
     */
    private var pendingProductIdentifier: String? = null

    init {
        // Products load only if this first connection works. Nothing in this class retries the
        // load later.
        connect { success ->
            if (success) updateProducts()
        }
    }

    /**
     * The checks run in this order: disposed answers false, connected answers true, and otherwise
     * the completion waits for an attempt, starting one only if none is running.
     */
    private fun connect(completion: (Boolean) -> Unit) {
        if (disposed) {
            completion(false)
            return
        }
        if (connected) {
            completion(true)
            return
        }
        // The completion is queued before the connecting check, so a second caller during an
        // attempt gets the same result as the first.
        whenConnected += completion
        if (connecting) return
        connecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                ExecutorPool.uiExecutor.execute {
                    connecting = false
                    connected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    if (!connected) Log.warn("Billing unavailable: ${billingResult.responseCode} ${billingResult.debugMessage}")
                    // The queue is copied and cleared before the callbacks run. A callback that
                    // calls connect again after a failure then queues for a fresh attempt and is
                    // not wiped by this clear.
                    val callbacks = whenConnected.toList()
                    whenConnected.clear()
                    callbacks.forEach { it(connected) }
                }
            }

            // A dropped service fails every waiting completion. The next connect starts a new
            // connection because both flags are reset.
            override fun onBillingServiceDisconnected() {
                ExecutorPool.uiExecutor.execute {
                    connected = false
                    connecting = false
                    val callbacks = whenConnected.toList()
                    whenConnected.clear()
                    callbacks.forEach { it(false) }
                }
            }
        })
    }

    /**
     * On failure iapContext.products is left as it was and only a warning is logged.
     */
    private fun updateProducts() {
        ProductDetailsUpdate.updateProductDetails(
            billingClient,
            BillingClient.ProductType.SUBS,
            ArrayList(subscriptionProductIdentifiers.toList()),
            object : ProductDetailsUpdate.UpdateProductsResult {
                override fun productsUpdated(products: List<InAppBillingProduct>) {
                    iapContext.products = products
                }

                override fun productUpdateFailed() {
                    Log.warn("Updating in-app products failed")
                }
            }
        )
    }

    /**
     * Asks the store for the active subscriptions. The result (or the failure) goes to the IAP
     * context's restore callback.
     */
    fun restorePurchases() {
        connect { success ->
            if (!success) {
                // A restore that cannot connect, or whose query does not return OK, reports the
                // failure with null descriptions.
                iapContext.onRestoreFinished(null, didFail = true)
                return@connect
            }
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { billingResult, purchases ->
                ExecutorPool.uiExecutor.execute {
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        iapContext.onRestoreFinished(null, didFail = true)
                    } else {
                        val purchased = handlePurchases(purchases)
                        // A restore replaces the gateway's list with exactly what the store
                        // returned. onPurchasesUpdated merges with the known products instead.
                        UserProfilePurchasedProductsGateway.update(purchased)
                        iapContext.onRestoreFinished(InAppPurchaseDescriptions(purchased), didFail = false)
                    }
                }
            }
        }
    }

    internal fun purchase(product: InAppBillingProduct, oldPurchaseToken: String?) {
        // Without an activity, as after dispose, the purchase returns silently and no failure is
        // reported.
        val activity = activity ?: return
        connect { success ->
            val started = success && if (oldPurchaseToken != null) {
                StartPurchase.startSubscriptionUpdate(billingClient, activity, product, oldPurchaseToken)
            } else {
                StartPurchase.startPurchase(billingClient, activity, product)
            }
            if (started) {
                // Remembered so that onPurchasesUpdated can report a failure for this product.
                pendingProductIdentifier = product.identifier
            } else {
                iapContext.onPurchaseFailed(product.identifier)
            }
        }
    }

    /**
     * Calls completion with the token of an active subscription to another product than
     * [product], or null.
     */
    internal fun activeOtherSubscription(product: InAppBillingProduct, completion: (String?) -> Unit) {
        // Only subscriptions can replace one another, so other products always buy without an old
        // token.
        if (!product.isSubscription) {
            completion(null)
            return
        }
        connect { success ->
            if (!success) {
                completion(null)
                return@connect
            }
            // The token comes from the first PURCHASED subscription that does not include this
            // product. For example, an active monthly plan gives its token when buying the yearly
            // plan. Owning only the same product, or a failed query, gives null. The completion is
            // posted to the UI executor.
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { billingResult, purchases ->
                val token = purchases.takeIf { billingResult.responseCode == BillingClient.BillingResponseCode.OK }
                    ?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED && product.identifier !in it.products }
                    ?.purchaseToken
                ExecutorPool.uiExecutor.execute { completion(token) }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // The result is handled on the UI executor, like the connection callbacks.
        ExecutorPool.uiExecutor.execute {
            val productIdentifier = pendingProductIdentifier
            // The pending product is cleared before branching, so each started flow is matched
            // with one result.
            pendingProductIdentifier = null
            // An OK result with a null list takes the failure branch too. Any other response code,
            // user cancellation included, is reported as a failure for the pending product, which
            // may be null.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                val known = UserProfilePurchasedProductsGateway.purchasedProducts
                val purchased = handlePurchases(purchases)
                // New purchases are merged with the products already known, and distinct drops
                // entries equal to earlier ones.
                UserProfilePurchasedProductsGateway.update((known + purchased).distinct())
            } else {
                Log.warn("Purchase failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
                iapContext.onPurchaseFailed(productIdentifier)
            }
        }
    }

    /**
     * Acknowledges new purchases and returns the purchased ones.
     */
    private fun handlePurchases(purchases: List<Purchase>): List<PurchasedProduct> {
        // Purchases that are not in the PURCHASED state, such as pending ones, are neither
        // acknowledged nor returned.
        val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Acknowledgement runs asynchronously and a failure is only logged; the returned list does
        // not wait for it.
        purchased.filter { !it.isAcknowledged }.forEach { purchase ->
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.warn("Acknowledging purchase failed: ${result.responseCode}")
                }
            }
        }
        // Each purchase gives one PurchasedProduct per product id, all sharing its token. A
        // purchase holding two products yields two entries.
        return purchased.flatMap { purchase -> purchase.products.map { PurchasedProduct(it, purchase.purchaseToken) } }
    }

    fun dispose() {
        disposed = true
        activity = null
        // Queued completions are dropped without being called, and later connect calls answer
        // false at once.
        whenConnected.clear()
        billingClient.endConnection()
    }
}

/**
 * Buys [product]. A subscription bought while another one is active replaces it.
 */
fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(product: InAppBillingProduct) {
    // A null token means a plain purchase; a token makes the purchase a subscription update that
    // replaces the old one.
    activeOtherSubscription(product) { oldPurchaseToken ->
        purchase(product, oldPurchaseToken)
    }
}
