package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager

/**
 * Finishes a sign-in made in an external browser. The sign-in page returns to the app with a
 * non-web URL carrying the user's token ("token") and e-mail ("email"); the token is stored (also as
 * the OAuth2 sign-in's credentials, when the app has one) and the entitlements are refreshed with
 * it before [onLoginCompleted] is called.
 */
class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val onLoginCompleted: (Unit) -> Unit,
) {
    private var handledUri: String? = null

    /**
     * True while the intent's sign-in is being finished; [onLoginCompleted] follows.
     */
    fun checkLoginIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.scheme == null || uri.scheme == "http" || uri.scheme == "https" || uri.isOpaque) return false
        val token = uri.getQueryParameter("token") ?: return false
        if (handledUri == uri.toString()) return false
        handledUri = uri.toString()

        userProfile.distfreeToken = token
        uri.getQueryParameter("email")?.let { userProfile.userName = it }
        Provider.async?.oauth2LoginManager?.setCredentials(OAuth2LoginManager.Credentials(token, null, uri.getQueryParameter("email"), null))

        // Before the app is initialised, its launch refresh uses the new token.
        val entitlementsProvider = Provider.async?.entitlementsProvider
        if (entitlementsProvider == null || !entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            onLoginCompleted(Unit)
            return false
        }
        entitlementsProvider.entitlementsUpdate.take(1).subscribe { update ->
            Log.debug { "External login entitlements update: $update" }
            onLoginCompleted(Unit)
        }
        return true
    }
}
