package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider

/**
 * Shows the app config's asset for a failed edition download (the mapping's key is the failure:
 * "no_entitlements" or "download_failed") through the navigation coordinator.
 */
class EditionsDownloadFailurePaywallPresenter(private val errorAssetMapping: Map<String, String>?) {
    /**
     * True when an asset was shown, so the caller shows no error of its own.
     */
    fun handleEditionDidFailLoading(edition: Edition, error: DownloadInfoException): Boolean {
        val key = when (error) {
            DownloadInfoException.NoEntitlements -> "no_entitlements"
            is DownloadInfoException.Failed -> "download_failed"
        }
        val asset = errorAssetMapping?.get(key) ?: return false
        val navigationCoordinator = Provider.navigationCoordinator.value ?: return false
        navigationCoordinator.showViewFromAsset(asset)
        return true
    }
}
