package fi.selbenix.maggio.library.billing.operations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams$Builder;
import com.android.billingclient.api.QueryProductDetailsParams$Product;
import com.android.billingclient.api.zzbh;
import com.android.billingclient.api.zzbk;
import com.android.billingclient.api.zzu;
import com.android.billingclient.api.zzz;
import com.google.android.gms.internal.play_billing.zzaf;
import com.google.android.gms.internal.play_billing.zzb;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import io.sentry.android.core.internal.debugmeta.AssetsDebugMetaLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Queries product details and delivers them on the UI executor, in the order the ids were
 * requested.
 */
public class ProductDetailsUpdate {

    public interface UpdateProductsResult {
        void productsUpdated(@NonNull List<InAppBillingProduct> skuDetails);

        void productUpdateFailed();
    }

    public static void updateProductDetails(
        final @NonNull BillingClient billingClient, final @NonNull String productType,
        final @NonNull ArrayList<String> productIds, final @NonNull UpdateProductsResult callback
    ) {
        // No ids means success with an empty list, delivered synchronously on the caller's thread
        // rather than through the UI executor.
        if(productIds.isEmpty()) {
            callback.productsUpdated(Collections.<InAppBillingProduct>emptyList());
            return;
        }

        Log.debug("Updating products:");
        for(final String productId : productIds) {
            Log.debug(productId);
        }

        final ArrayList<QueryProductDetailsParams$Product> productDetailsList = new ArrayList<>();
        for(final String itemId : productIds) {
            // The builder's context and logger fields carry the product id and type that
            // QueryProductDetailsParams$Product reads.
            final AssetsDebugMetaLoader productBuilder = new AssetsDebugMetaLoader();
            productBuilder.context = itemId;
            productBuilder.logger = productType;
            // The type is the same for every id, so "first_party" makes any non-empty request
            // throw.
            if ("first_party".equals(productType)) {
                throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
            }
            if ((String) productBuilder.context == null) {
                throw new IllegalArgumentException("Product id must be provided.");
            }
            if ((String) productBuilder.logger == null) {
                throw new IllegalArgumentException("Product type must be provided.");
            }
            productDetailsList.add(new QueryProductDetailsParams$Product(productBuilder));
        }

        final QueryProductDetailsParams$Builder paramsBuilder = new QueryProductDetailsParams$Builder();
        if (productDetailsList.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        final HashSet<String> productTypes = new HashSet<>();
        for (final QueryProductDetailsParams$Product product : productDetailsList) {
            if (!"play_pass_subs".equals(product.zzb)) {
                productTypes.add(product.zzb);
            }
        }
        if (productTypes.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        paramsBuilder.zza = zzaf.zzj(productDetailsList);
        final QueryProductDetailsParams params = new QueryProductDetailsParams(paramsBuilder);
        // The asynchronous answer and the early failures below all go through
        // onProductDetailsResult, so callers see one path.
        final ProductDetailsResponseListener productDetailsListener = (productDetailsResult, productDetailsList1) ->
            onProductDetailsResult(productIds, callback, productDetailsResult, productDetailsList1);

        // Query the product details, reporting failures through the same result handler.
        final BillingClientImpl billingClientImpl = (BillingClientImpl) billingClient;
        // When the client is not ready or not supported, a failure is reported to zzf. The handler
        // is then called directly with an empty list, on the calling thread.
        if (!billingClientImpl.isReady()) {
            final BillingResult notReadyResult = zzbk.zzm;
            billingClientImpl.zzf.zza(zzbh.zza(2, 7, notReadyResult));
            onProductDetailsResult(productIds, callback, notReadyResult, new ArrayList<>());
            return;
        }
        if (!billingClientImpl.zzt) {
            zzb.zzk("BillingClient", "Querying product details is not supported.");
            final BillingResult notSupportedResult = zzbk.zzv;
            billingClientImpl.zzf.zza(zzbh.zza(20, 7, notSupportedResult));
            onProductDetailsResult(productIds, callback, notSupportedResult, new ArrayList<>());
            return;
        }
        // A null return is treated like the failures above, using the result from zzaa.
        if (billingClientImpl.zzac(new zzu(billingClientImpl, params, productDetailsListener), 30000L,
                new zzz(billingClientImpl, productDetailsListener), billingClientImpl.zzY()) == null) {
            final BillingResult failedResult = billingClientImpl.zzaa();
            billingClientImpl.zzf.zza(zzbh.zza(25, 7, failedResult));
            onProductDetailsResult(productIds, callback, failedResult, new ArrayList<>());
        }
    }

    private static void onProductDetailsResult(
        final ArrayList<String> productIds,
        final UpdateProductsResult callback, final BillingResult productDetailsResult,
        final List<ProductDetails> productDetailsList
    ) {
        // A null result from parseProductResult means failure, while a non-null list is reordered
        // and posted as success.
        @Nullable List<InAppBillingProduct> products =
            ParseProductDetails.parseProductResult(
                productDetailsResult.zza_2,
                productDetailsList
            );
        if(products != null) {
            postSuccess(callback, sortProducts(productIds, products));
        } else {
            postFailure(callback);
        }
    }

    /**
     * Output follows idList, using the first product whose identifier matches. Ids without a match
     * are dropped, and products that were not requested never appear. A duplicate id adds the same
     * product twice.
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

    private static void postSuccess(
        @NonNull final UpdateProductsResult callback,
        @NonNull final List<InAppBillingProduct> products
    ) {
        // Posting keeps the callbacks on the UI executor regardless of which thread the billing
        // answer arrived on.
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
