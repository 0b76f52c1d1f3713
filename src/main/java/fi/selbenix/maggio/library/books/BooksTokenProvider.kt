package fi.selbenix.maggio.library.books

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/**
 * Gives the book library the user's entitlements token (JWT); none without entitlements.
 */
class BooksTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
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
