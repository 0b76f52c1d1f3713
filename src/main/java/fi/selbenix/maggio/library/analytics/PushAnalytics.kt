package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * A tapped push notification that opened (or failed to open) the article [publisherItemId];
 * [data] is the notification's payload.
 */
data class PushArticleTapInfo(
    val publisherItemId: String,
    val success: Boolean,
    val data: Map<String, String>,
)

/**
 * Writes "Push notification: Tapped". Without [info] the tap opened something other than an
 * article.
 */
fun userDidTapAPushNotification(info: PushArticleTapInfo?) {
    val event = Event.create("Push notification: Tapped")
    if (info != null) {
        event.setAttribute("PublisherItemId", info.publisherItemId)
        event.setAttribute("Success", info.success)
        event.setAttribute("NotificationData", info.data)
    }
    LibraryAnalytics.write(event)
}

/**
 * Writes "Push notification: Subscription status" with the push token and the active topics.
 */
fun sendNotificationsSubscriptionStatus(token: String, topics: Array<String>) {
    val event = Event.create("Push notification: Subscription status")
    event.setAttribute("PushToken", token)
    event.setAttribute("Topics", topics.toList())
    LibraryAnalytics.write(event)
}
