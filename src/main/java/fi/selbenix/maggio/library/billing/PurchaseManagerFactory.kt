/*
 * Builds a PurchaseManager for each activity and IAP context, every one sharing the subscription
 * product identifiers given once.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import fi.selbenix.maggio.library.paywall.PaywallIapContext

class PurchaseManagerFactory(private val subscriptionProductIdentifiers: Array<String>) {
    fun create(activity: Activity, iapContext: PaywallIapContext): PurchaseManager =
        PurchaseManager(activity, subscriptionProductIdentifiers, iapContext)
}
