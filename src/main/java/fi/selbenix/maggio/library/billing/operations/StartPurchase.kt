/*
 * Launches the Play Billing purchase flow for one product, either as a new purchase or as a
 * replacement for an existing subscription identified by its old purchase token. Both methods
 * build one ProductDetailsParams from the product's details and add the subscription offer token
 * only when it is present. They then launch the flow on the given activity and report whether the
 * launch returned OK.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object StartPurchase {

    @JvmStatic
    fun startPurchase(
        billingClient: BillingClient,
        activity: Activity,
        product: InAppBillingProduct,
    ): Boolean {
        val builder = BillingFlowParams.newBuilder()

        // Also picks up the one-time purchase offer token, if any.
        val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.productDetails)

        val subscriptionOfferToken = product.subscriptionOfferToken
        // When the token is null, the builder keeps only the product details.
        if (subscriptionOfferToken != null) {
            paramsBuilder.setOfferToken(subscriptionOfferToken)
        }

        val result: BillingResult = billingClient.launchBillingFlow(
            activity,
            builder.setProductDetailsParamsList(listOf(paramsBuilder.build()))
                .build(),
        )
        // True only means the flow launched; the purchase outcome arrives later through the
        // billing client's purchases-updated callback.
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    @JvmStatic
    fun startSubscriptionUpdate(
        billingClient: BillingClient,
        activity: Activity,
        newProduct: InAppBillingProduct,
        oldPurchaseToken: String,
    ): Boolean {
        val builder = BillingFlowParams.newBuilder()

        // Also picks up the one-time purchase offer token, if any.
        val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(newProduct.productDetails)

        val subscriptionOfferToken = newProduct.subscriptionOfferToken
        if (subscriptionOfferToken != null) {
            paramsBuilder.setOfferToken(subscriptionOfferToken)
        }

        // The old purchase token marks this as a change of that existing subscription rather than
        // a second, separate purchase.
        val result: BillingResult = billingClient.launchBillingFlow(
            activity,
            builder.setProductDetailsParamsList(listOf(paramsBuilder.build()))
                .setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .build(),
                )
                .build(),
        )
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }
}
