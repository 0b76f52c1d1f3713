package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

object UiStringHelper {
    /**
     * The title of the settings card that offers signing in: the user name last signed in with,
     * or a plain title.
     */
    fun getSignInTitle(context: Context, profile: UserProfile): String =
        profile.userName?.takeIf { it.isNotBlank() }
            ?.let { context.getString(R.string.ui_sign_in_title_with_user, it) }
            ?: context.getString(R.string.ui_sign_in_title)
}
