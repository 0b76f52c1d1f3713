package fi.selbenix.maggio.library.bookmarks

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.DataStorage
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.io.File

object BookmarksSetup {
    /**
     * The bookmarks live in the user's storage location, or in the app's files when that is not
     * available. The networking and the token refresher are taken as the caller passes them; no
     * bookmarks server is configured in the appconfig.
     */
    fun configureBookmarks(
        context: Context,
        userProfile: UserProfile,
        authorizationTokenRefresher: AuthorizationTokenRefresher,
        appdataNetworking: AppdataNetworking,
    ): BookmarksProvider {
        val dir = DataStorage.storageDir(context, userProfile.storageLocation) ?: context.filesDir
        return BookmarksProvider(File(dir, "bookmarks.json"))
    }
}
