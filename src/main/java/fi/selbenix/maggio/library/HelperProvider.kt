package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

object HelperProvider {
    /**
     * Set once the library activity has been resumed in this process.
     */
    val mainActivityShown = ProviderSingleWrapper<Boolean>()
}
