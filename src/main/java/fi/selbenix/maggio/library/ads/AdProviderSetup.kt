/*
 * Builds the banner ad registry, which listens to the entitlements' ad data stream. It registers
 * the built-in provider when an ad manager exists, then external provider classes created by
 * reflection, and only then pushes consent strings. Consent updates reach only providers already
 * registered, so this order matters.
 */
package fi.selbenix.maggio.library.ads

import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * Creates and configures an [AdViewProviderRegistry] with banner ad providers.
 */
internal fun configureBannerAdProviders(config: AppConfig?, entitlementsProvider: EntitlementsProvider?, ppci: PrivacyPolicyConsentInterface?): AdViewProviderRegistry {
    val adProviderConfig = config?.adProviderConfig
    val adViewProviderRegistry = AdViewProviderRegistry(entitlementsProvider?.adDataObservable)
    // Must run before the consent push below, or the providers would miss the initial consent
    // strings.
    setupBannerAdProviders(adViewProviderRegistry, adProviderConfig)

    if (ppci != null) {
        adViewProviderRegistry.onPrivacyPolicyChanged(
            ppci.iabString ?: "",
            ppci.usString ?: "",
            ppci.acceptedKeys
        )
        // The registry stays subscribed, so later consent changes reach the providers registered
        // above.
        ppci.addListener(adViewProviderRegistry)
    } else {
        // Without a consent interface, providers get empty strings and no listener is added, so no
        // later consent update arrives.
        adViewProviderRegistry.onPrivacyPolicyChanged("", "", emptyList())
    }

    return adViewProviderRegistry
}

/**
 * Each class needs a public constructor taking one String; classes without one are logged and left
 * out of the result.
 */
private fun createAdProviders(providers: Collection<Class<out AdViewProvider>>, adProviderConfig: String?): List<AdViewProvider> {
    val adProviders = mutableListOf<AdViewProvider>()
    providers.forEach { adProviderClass ->
        try {
            // getConstructor throws when no such constructor exists, and newInstance wraps
            // constructor failures; the catch below handles both.
            val constructor = adProviderClass.getConstructor(String::class.java)
            adProviders.add(constructor.newInstance(adProviderConfig))
        } catch (ex: Exception) {
            Log.error(ex)
        }
    }
    return adProviders
}

private fun setupBannerAdProviders(registry: AdViewProviderRegistry, adProviderConfig: String?) {
    // Richie's own ad provider, if an ad manager is available
    Provider.adManager.get()?.let { adManager ->
        registry.registerAdProvider("richie", RichieAdViewProvider(adManager))
    }

    // Setup external ad providers
    val adProviders = createAdProviders(Dependencies.INSTANCE.externalAdViewProviders(), adProviderConfig)
    // Registration keeps the first provider for an id, so an external provider reusing "richie" or
    // another provider's id is warned about and dropped.
    adProviders.forEach { provider ->
        registry.registerAdProvider(provider.id, provider)
    }
}
