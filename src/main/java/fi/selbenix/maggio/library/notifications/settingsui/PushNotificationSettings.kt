package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

/**
 * The user's push notification choices for [config]. The app has no screen that changes them, so
 * they are the config's defaults: user-visible notifications on, and each topic as its
 * auto_enable says.
 */
class PushNotificationSettings(
    @Suppress("UNUSED_PARAMETER") userProfile: UserProfile,
    private val config: PushNotificationsConfiguration,
) {
    val areUserVisiblePushNotificationsEnabled: Boolean
        get() = true

    fun isTopicEnabled(id: String): Boolean = config.topics.firstOrNull { it.id == id }?.autoEnable == true
}
