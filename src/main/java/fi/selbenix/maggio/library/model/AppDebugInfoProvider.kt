package fi.selbenix.maggio.library.model

import android.content.Context
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics

/**
 * What the app knows about itself and the user, for debug info, the web view user agent and the
 * review prompt.
 */
class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    val userAgent: String,
    val installId: String,
    val userProfile: UserProfile,
) {
    var accessLevelAnalytics: AccessLevelAnalytics? = null
    var isSignedIn: Boolean = false
    var userToken: String? = null

    val appName: String
        get() = contextProvider().let { it.applicationInfo.loadLabel(it.packageManager).toString() }

    val versionNumber: String
        get() = Librarian.getClientVersion(contextProvider())
}
