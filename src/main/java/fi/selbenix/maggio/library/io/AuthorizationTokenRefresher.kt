package fi.selbenix.maggio.library.io

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile

/**
 * What the bookmarks service needs to authorize its requests: the networking, the user's profile
 * (its distfree token) and the app's authorization identifier, read when asked.
 */
class AuthorizationTokenRefresher(
    val networking: AppdataNetworking,
    val userProfile: UserProfile,
    val foregroundAuthorizationIdentifierSingle: () -> String,
)
