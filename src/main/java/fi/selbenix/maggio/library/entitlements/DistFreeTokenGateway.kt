/*
 * Makes the user profile serve as the token gateway. Reads, writes and the change stream all go
 * straight to the profile, and nothing is held here.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.UserProfile
import io.reactivex.Observable

/**
 * Keeps the token in the user profile's distfreeToken.
 */
class DistFreeTokenGateway(private val userProfile: UserProfile) : TokenGateway {
    override var token: String?
        get() = userProfile.distfreeToken
        set(value) {
            userProfile.distfreeToken = value
        }

    override val tokenObservable: Observable<Optional<String>>
        get() = userProfile.tokenObservable
}
