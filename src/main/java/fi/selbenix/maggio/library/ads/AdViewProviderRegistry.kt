package fi.selbenix.maggio.library.ads

import android.content.Context

import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * Provides ad data for registered ad providers once available and transforms privacy policy consent
 * changes into updated consent strings.
 *
 * @param adDataObservable Updated opaque ad data map will be delivered through this optionally
 *                         provided observable.
 */
internal class AdViewProviderRegistry(adDataObservable: Observable<Map<*, *>>?) :
    PrivacyPolicyConsentListener {
    private val disposeBag = CompositeDisposable()
    private var context: Context? = null
    private val registeredAdProviders = mutableMapOf<String, AdViewProvider>()

    init {
        adDataObservable?.let {
            // Ad data only flows while this subscription is held in disposeBag.
            it.subscribeBy(onNext = ::adDataChanged).disposeIn(disposeBag)
        }
    }

    /**
     * The same map goes to every provider. A provider registered after an emission gets no data
     * until the next emission.
     */
    fun adDataChanged(adData: Map<*, *>) {
        registeredAdProviders.values.forEach { adProvider ->
            adProvider.setAdData(adData)
        }
    }

    /**
     * See [AdViewProvider.createAdView].
     */
    fun createAdView(adProvider: String, adData: String, width: Int, height: Int, options: AdViewProviderOptions): AdViewContainer? =
        registeredAdProviders[adProvider]?.createAdView(adData, width, height, options)

    /**
     * See [PrivacyPolicyConsentListener.onPrivacyPolicyChanged].
     */
    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        // Only the two consent strings are forwarded; acceptedKeys is not passed to providers.
        registeredAdProviders.values.forEach { adProvider ->
            adProvider.iabConsentString = iabString
            adProvider.usPrivacyConsentString = usString
        }
    }

    /**
     * Registers an ad provider for the given id, unless one is already registered for it.
     *
     * @param id id to associate the given provider with.
     * @param provider Implementation of adViewProvider
     */
    fun registerAdProvider(id: String, provider: AdViewProvider) {
        // The first registration for an id wins; later ones are logged and dropped.
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")
            return
        }

        registeredAdProviders[id] = provider
    }

    /**
     * Updates context for all registered ad providers.
     *
     * The update happens if [currentContext] is the stored context or [context] is not null.
     *
     * @param currentContext The context of the caller.
     * @param context The new context, may be null.
     */
    fun updateContext(currentContext: Context, context: Context?) {
        // A caller holding the stored context may clear it by passing null. Any other caller may
        // only replace it with a non-null context, so a stale caller cannot null out a context set
        // by someone else.
        if (currentContext == this.context || context != null) {
            this.context = context
            // Providers receive the stored value, which may be null.
            registeredAdProviders.values.forEach { it.context = this.context }
        }
    }
}
