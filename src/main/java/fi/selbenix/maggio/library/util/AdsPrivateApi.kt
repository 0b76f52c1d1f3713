package fi.selbenix.maggio.library.util

import fi.selbenix.ads.AdManager
import java.io.File

/**
 * What the app reads of the ads library beyond its public use: the MRAID script it downloads, and
 * this device's ad user token.
 */
object AdsPrivateApi {
    /**
     * The downloaded mraid.js, or null while there is none.
     */
    fun getMraidFile(adManager: AdManager?): File? = adManager?.mraidFile?.takeIf { it.exists() }

    /**
     * Hands the token to [completion] on the ads library's file executor.
     */
    fun getUserToken(adManager: AdManager, completion: (String) -> Unit) {
        adManager.executor.execute { completion(adManager.userToken) }
    }
}
