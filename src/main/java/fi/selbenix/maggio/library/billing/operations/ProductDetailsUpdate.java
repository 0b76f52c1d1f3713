/*
 * Queries Play Billing for the details of a list of product ids of one type and returns them to a
 * callback as InAppBillingProduct objects. The client answers asynchronously. Its response code
 * and list go to ParseProductDetails, and a null result from there is treated as failure. On
 * success, the products are reordered to follow the requested id order. Both outcomes are posted
 * to the UI executor, except for an empty id list, which is answered at once on the caller's
 * thread with an empty list.
 */
package fi.selbenix.maggio.library.billing.operations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetailsUpdate {

    /**
     * Receives exactly one of the two calls per query; the only synchronous call is
     * productsUpdated for an empty id list.
     */
    public interface UpdateProductsResult {
        void productsUpdated(@NonNull List<InAppBillingProduct> products);

        void productUpdateFailed();
    }

    public static void updateProductDetails(
        final @NonNull BillingClient billingClient, final @NonNull String productType,
        final @NonNull ArrayList<String> productIds, final @NonNull UpdateProductsResult callback
    ) {
        // Skips the billing call entirely, so the callback runs before this method returns and not
        // on the UI executor.
        if(productIds.isEmpty()) {
            callback.productsUpdated(Collections.<InAppBillingProduct>emptyList());
            return;
        }

        Log.debug("Updating products:");
        for(final String productId : productIds) {
            Log.debug(productId);
        }

        // Every id is queried with the same productType, so mixed in-app and subscription ids need
        // separate calls.
        final ArrayList<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();
        for(final String itemId : productIds) {
            queryProducts.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(itemId)
                    .setProductType(productType)
                    .build());
        }

        final QueryProductDetailsParams params =
            QueryProductDetailsParams.newBuilder().setProductList(queryProducts).build();
        // The asynchronous answer and the client's failures (not ready, not supported) all go
        // through onProductDetailsResult, so callers see one path.
        final ProductDetailsResponseListener productDetailsListener = (productDetailsResult, productDetailsList) ->
            onProductDetailsResult(productIds, callback, productDetailsResult, productDetailsList);

        billingClient.queryProductDetailsAsync(params, productDetailsListener);
    }

    private static void onProductDetailsResult(
        final ArrayList<String> productIds,
        final UpdateProductsResult callback, final BillingResult productDetailsResult,
        final List<ProductDetails> productDetailsList
    ) {
        @Nullable List<InAppBillingProduct> products =
            ParseProductDetails.parseProductResult(
                productDetailsResult.getResponseCode(),
                productDetailsList
            );
        // A null parse result is the only failure signal here; an empty but non-null list is still
        // reported as success.
        if(products != null) {
            postSuccess(callback, sortProducts(productIds, products));
        } else {
            postFailure(callback);
        }
    }

    /**
     * Builds the result in idList order by a nested scan, so ids with no matching product are
     * skipped and products whose id was not requested are dropped. For example, ids [a, b, c] and
     * products [c, a] give [a, c]. A duplicated id adds the same product twice.
     */
    private static List<InAppBillingProduct> sortProducts(
        final List<String> idList, final List<InAppBillingProduct> products
    ) {
        // Sort the details list in same order as the ids are.
        final ArrayList<InAppBillingProduct> tempProducts = new ArrayList<>();
        for(final String id : idList) {
            for(final InAppBillingProduct product : products) {
                if(id.equals(product.identifier)) {
                    tempProducts.add(product);
                    break;
                }
            }
        }
        return tempProducts;
    }

    /**
     * Delivers on the UI executor so callbacks can touch views, whatever thread the billing
     * listener ran on.
     */
    private static void postSuccess(
        @NonNull final UpdateProductsResult callback,
        @NonNull final List<InAppBillingProduct> products
    ) {
        ExecutorPool.INSTANCE
            .getUiExecutor()
            .execute(() -> callback.productsUpdated(products));
    }

    private static void postFailure(@NonNull final UpdateProductsResult callback) {
        ExecutorPool.INSTANCE
            .getUiExecutor()
            .execute(callback::productUpdateFailed);
    }
}
