package fi.selbenix.common.shared

/**
 * Hands out the access token used for protected downloads.
 */
interface TokenProvider {
    val hasToken: Boolean

    /**
     * Calls completion with the token, or with null when none can be had.
     */
    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    /**
     * Why the token is needed.
     */
    enum class RequestReason {
        EDITION_DOWNLOAD,
    }

    /**
     * What started the request.
     */
    enum class TokenRequestTrigger {
        USER_ACTION,
    }
}
