package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/**
 * Hands the entitlements' JWT to the editions downloads; with no entitlements provider or no JWT
 * there is no token.
 */
class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    override val hasToken: Boolean
        get() = entitlementsProvider?.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        completion(entitlementsProvider?.jwt)
    }
}
