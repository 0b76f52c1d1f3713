/*
 * Wraps a Play Billing ProductDetails in flat, public price and text fields that the rest of the
 * billing code reads directly. The constructor takes the price from the one-time purchase offer
 * when there is one. Otherwise it takes the price from the first pricing phase of the first
 * subscription offer, together with that offer's token. A product that has neither kind of offer
 * is rejected with an IllegalStateException. The bundle flag is the only mutable state: it is set
 * afterwards through the setter, is read by the analytics type mapping, and is ignored by
 * equality.
 */
package fi.selbenix.maggio.library.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;

import java.math.BigDecimal;
import java.util.List;

public class InAppBillingProduct {

    public final String identifier;
    public final String type;
    public final String price;
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;
    /**
     * Null for one-time products; for subscriptions it holds the token of the first offer only.
     */
    public final String subscriptionOfferToken;
    /**
     * Stays false until setBundleProduct is called, so getTypeForAnalytics reports an in-app
     * product as "single" until a caller marks it.
     */
    private boolean mIsBundleProduct;

    /**
     * The raw details are kept so that isSubscription can re-read the offers and callers can reach
     * data not copied into the fields.
     */
    public final ProductDetails productDetails;

    public InAppBillingProduct(@NonNull ProductDetails productDetails) {
        identifier = productDetails.getProductId();
        type = productDetails.getProductType();
        @Nullable
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
            productDetails.getOneTimePurchaseOfferDetails();
        // A one-time offer takes precedence, so a product is read as a subscription only when this
        // offer is absent.
        if (oneTimePurchaseOfferDetails != null) {
            price = oneTimePurchaseOfferDetails.getFormattedPrice();
            priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
            priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            subscriptionOfferToken = null;
        } else {
            // TODO: Is there always at least one subscriptionOffer?
            @Nullable List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails =
                productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails == null) {
                throw new IllegalStateException("no valid products");
            } else {
                // Only index 0 is read; any further offers and pricing phases are ignored when
                // deriving price and token.
                @NonNull ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails0 =
                    subscriptionOfferDetails.get(0);
                // TODO: Is there always at least one pricingPhase?
                ProductDetails.PricingPhase pricingPhase =
                    subscriptionOfferDetails0.getPricingPhases().getPricingPhaseList().get(0);
                price = pricingPhase.getFormattedPrice();
                priceAmountMicros = pricingPhase.getPriceAmountMicros();
                priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                // TODO: Can there be multiple tokens? Should all tokens be activated?
                subscriptionOfferToken = subscriptionOfferDetails0.getOfferToken();
            }
        }
        title = productDetails.getTitle();
        description = productDetails.getDescription();

        this.productDetails = productDetails;
    }

    @Override public String toString() {
        return "InAppBillingProduct{" +
               "identifier='" + identifier + '\'' +
               ", type='" + type + '\'' +
               ", price='" + price + '\'' +
               ", priceAmountMicros='" + priceAmountMicros + '\'' +
               ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
               ", title='" + title + '\'' +
               ", description='" + description + '\'' +
               '}';
    }

    /**
     * Compares only the copied identifier, type and price fields; subscriptionOfferToken, the
     * bundle flag and productDetails are left out, matching hashCode.
     */
    @Override public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        InAppBillingProduct that = (InAppBillingProduct) o;
        return priceAmountMicros == that.priceAmountMicros && identifier.equals(that.identifier) &&
               type.equals(that.type) && price.equals(that.price) &&
               priceCurrencyCode.equals(that.priceCurrencyCode) && title.equals(that.title) &&
               description.equals(that.description);

    }

    @Override public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the 64-bit micros into an int by XOR-ing the high and low halves.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    /**
     * Converts micros to currency units with two decimals and half-even rounding, e.g. 1990000
     * gives 1.99 and 1234567 gives 1.23.
     */
    public BigDecimal getPriceForAnalytics() {
        return new BigDecimal(priceAmountMicros)
            .divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_EVEN);
    }

    public String getTypeForAnalytics() {
        // The "inapp" and "subs" strings are the Play Billing product type values; any other type
        // throws rather than mapping to a default.
        switch(type) {
            case "inapp":
                if(isBundleProduct()) {
                    return "bundle";
                } else {
                    return "single";
                }
            case "subs":
                return "subscription";
            default:
                throw new IllegalStateException("unknown product type");
        }
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    /**
     * Decided from the stored details at call time rather than from the type field, and true only
     * when at least one subscription offer exists.
     */
    public boolean isSubscription() {
        return productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0;
    }

    public void setBundleProduct(boolean bundleProduct) {
        mIsBundleProduct = bundleProduct;
    }
}
