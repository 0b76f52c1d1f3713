/*
 * Result of an entitlements refresh: either a JWT that may be null, or an error that may be null.
 */
package fi.selbenix.maggio.library.entitlements

sealed class EntitlementsUpdate {

    data class Success(val jwt: String?) : EntitlementsUpdate()

    data class Failure(val error: Throwable?) : EntitlementsUpdate()
}
