package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * The paywall's in-app products; subscriptions are bought through Play Billing by [IapProduct.identifier].
 */
data class PaywallConfiguration(
    @SerializedName("iap_products") val iapProducts: IapProducts?,
) {
    data class IapProducts(
        @SerializedName("subscription_products") val subscriptionProducts: List<IapProduct>?,
    )

    data class IapProduct(
        @SerializedName("identifier") val identifier: String,
    )
}
