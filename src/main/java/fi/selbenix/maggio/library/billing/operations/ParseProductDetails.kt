/*
 * Turns a product details query result into InAppBillingProduct values and keeps a failed query
 * (null) apart from a successful empty one.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object ParseProductDetails {
    /**
     * Null unless the response code is OK. Products without a price are left out.
     */
    @JvmStatic
    fun parseProductResult(responseCode: Int, productDetailsList: List<ProductDetails>?): List<InAppBillingProduct>? {
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.warn("Product details query failed: $responseCode")
            return null
        }
        // An OK result with a null list gives an empty list. A product whose construction throws a
        // RuntimeException is logged and skipped, so one bad product does not drop the rest.
        return productDetailsList.orEmpty().mapNotNull { details ->
            try {
                InAppBillingProduct(details)
            } catch (e: RuntimeException) {
                Log.warn("Skipping product ${details.productId}: $e")
                null
            }
        }
    }
}
