package fi.selbenix.editions.internal.util

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking

/**
 * What Editions reads of the ads library beyond its public use: the AdManager the app already made,
 * and its networking.
 */
internal object AdsPrivateApi {
    fun adManagerInstance(): AdManager? = AdManager.getInstance()

    fun appdataNetworking(adManager: AdManager): AppdataNetworking? = adManager.appdataNetworking
}
