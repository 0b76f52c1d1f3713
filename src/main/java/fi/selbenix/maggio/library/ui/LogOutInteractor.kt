package fi.selbenix.maggio.library.ui

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Signs the user out: forgets the sign-in credentials, the user's token and name and the editions
 * downloaded for them.
 * Without [forceLogout], a user who is not signed in is left as is.
 */
class LogOutInteractor {
    fun logOut(forceLogout: Boolean) {
        val asyncProvider = Provider.async
        val loginStateProvider = asyncProvider?.loginStateProvider
        if (!forceLogout && loginStateProvider?.isUserLoggedIn != true) {
            return
        }
        Log.debug { "Logging out" }
        asyncProvider?.oauth2LoginManager?.setCredentials(null)
        val userProfile = Provider.static.userProfile
        userProfile.distfreeToken = null
        userProfile.userName = null
        Provider.editionsStandalone.get()?.cleanupOnLogout()
        LibraryAnalytics.setSignedIn(false)
    }
}
