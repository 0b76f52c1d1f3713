package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

/**
 * The paywall's in-app products and its article meter; subscriptions are bought through Play Billing by [IapProduct.identifier].
 */
data class PaywallConfiguration(
    @SerializedName("iap_products") val iapProducts: IapProducts?,
    @SerializedName("news_paywall_meter_config") val newsPaywallMeterConfig: NewsPaywallMeterConfig,
) {
    data class IapProducts(
        @SerializedName("subscription_products") val subscriptionProducts: List<IapProduct>?,
    )

    data class IapProduct(
        @SerializedName("identifier") val identifier: String,
    )
}
