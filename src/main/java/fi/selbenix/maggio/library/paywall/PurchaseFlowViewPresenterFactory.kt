/*
 * Builds a PurchaseFlowViewPresenter for one HTML asset and pairs it with a
 * PurchaseFlowInteractor. The constructor holds the dependencies every presenter shares. Each call
 * supplies the asset, coroutine scope and options that vary per screen. The presenter and
 * interactor end up referring to each other.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope

class PurchaseFlowViewPresenterFactory(
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {

    internal fun presenterFromAsset(
        assetName: String,
        urlFragment: String? = null,

        coroutineScope: CoroutineScope,
        containerView: ViewGroup? = null,
        visibilityConfiguration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(),
        mediaUploadHelper: WebViewMediaUploadHelper? = null,
        onPurchaseComplete: (() -> Unit)? = null,
    ): PurchaseFlowViewPresenter {
        val file = AssetPackHtmlFile.File(assetName, urlFragment)
        val presenter = PurchaseFlowViewPresenter(
            htmlProvider = htmlProvider,
            htmlFile = file,
            containerView = containerView ?: this.containerView,
            paywall = paywall,
            iapContext = iapContext,
            accessInformation = accessInformation,
            coroutineScope = coroutineScope,
            configuration = visibilityConfiguration,
            mediaUploadHelper = mediaUploadHelper,
        )
        // The interactor needs the finished presenter, so it can only be created after it.
        val interactor = PurchaseFlowInteractor(
            presenter = presenter,
            purchaseManager = purchaseManager,
            iapContext = iapContext,
            onPurchaseComplete = onPurchaseComplete
        )
        // Registering the interactor as the listener closes the cycle. The returned presenter is
        // the only reference that keeps the interactor reachable.
        presenter.setListener(interactor)
        return presenter
    }
}
