package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.KEY_PODCAST_EPISODE_ID
import fi.selbenix.maggio.library.ui.KEY_PODCAST_FEED_URL
import fi.selbenix.maggio.library.ui.KEY_SECTION_ASSET_NAME
import fi.selbenix.maggio.library.ui.KEY_TAB_ID
import fi.selbenix.maggio.library.ui.KEY_URL_FRAGMENT
import fi.selbenix.maggio.library.ui.KEY_WEB_VIEW_ASSET_NAME

/**
 * The app config's push notification settings, and the handler that shows a push's data as a
 * notification.
 */
class PushNotificationConfigProvider(private val userProfile: UserProfile) {
    val pushNotificationConfig: PushNotificationsConfiguration?
        get() = userProfile.pushNotificationsConfiguration

    /**
     * The data keys a push may carry for the app to open its target (the extras the intent
     * openers read).
     */
    val pushNotificationDataKeys: Iterable<String> = listOf(
        PushNotificationDataHandler.KEY_TITLE,
        PushNotificationDataHandler.KEY_BODY,
        "publisher-item-id",
        "external-browser-url",
        KEY_TAB_ID,
        "issue-guid",
        "issue-title",
        "issue-product-tag",
        "issue-page",
        KEY_SECTION_ASSET_NAME,
        KEY_WEB_VIEW_ASSET_NAME,
        KEY_URL_FRAGMENT,
        KEY_PODCAST_FEED_URL,
        KEY_PODCAST_EPISODE_ID,
    )

    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler =
        PushNotificationDataHandler(context)
}
