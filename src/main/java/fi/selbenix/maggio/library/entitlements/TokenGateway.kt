package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Optional
import io.reactivex.Observable

/**
 * Where the user's entitlements token (a JWT) is kept: sent to the entitlements service and
 * replaced by its answer.
 */
interface TokenGateway {
    var token: String?

    /**
     * Emits the current token now and on every change.
     */
    val tokenObservable: Observable<Optional<String>>
}
