package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

object UiStringHelper {
    /**
     * The title of the settings card that offers signing in; where subscriptions are sold in the
     * app, it speaks to those who already have one.
     */
    fun getSignInTitle(context: Context, profile: UserProfile): String =
        context.getString(if (profile.isIapEnabled) R.string.ui_sign_in_title_subscriber else R.string.ui_sign_in_title)
}
