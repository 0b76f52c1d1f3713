/*
 * Wraps a replaceable TokenProvider, asking whichever provider is current on each call and
 * delivering results on the UI thread.
 */
package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

class UpdatableUiTokenProvider(
    var tokenProvider: TokenProvider
) : TokenProvider {

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        // The completion is posted through UiThreadExecutor whatever thread the wrapped provider
        // answers on, null tokens included.
        tokenProvider.token(reason, trigger) { token ->
            // forwards the completion back on UI thread
            UiThreadExecutor.execute {
                completion(token)
            }
        }
    }
}
