package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.shared.TokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hands out the OAuth2 token that [editionsDownloadToken] names ("id_token", else the access
 * token), after checking the sign-in is still valid.
 */
class OAuth2TokenProvider(
    private val editionsDownloadToken: String?,
    private val loginManager: OAuth2LoginManager,
    private val scope: CoroutineScope,
) : TokenProvider {
    override val hasToken: Boolean
        get() = currentToken() != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        scope.launch {
            loginManager.refreshLoginState()
            completion(currentToken())
        }
    }

    private fun currentToken(): String? {
        val credentials = loginManager.currentCredentials ?: return null
        return if (editionsDownloadToken == "id_token") credentials.idToken else credentials.accessToken
    }
}
