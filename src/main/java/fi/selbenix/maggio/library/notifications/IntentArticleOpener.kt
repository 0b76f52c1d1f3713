/*
 * Opens the article named by the "publisher-item-id" extra and reports through a callback whether
 * it opened. The navigation source is worked out from the intent extras and passed on to
 * NewsArticleOpener.openArticleId, and a failure also shows a short toast.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.NavigationSource
import android.widget.Toast

internal class IntentArticleOpener(
    private val context: Context,
    private val newsArticleOpener: NewsArticleOpener
) {

    fun checkArticleFromIntent(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.getString("publisher-item-id") != null
    }

    fun getPublisherItemIdFromIntent(intent: Intent): String? {
        val extras = intent.extras ?: return null
        return extras.getString("publisher-item-id")
    }

    fun openArticleFromIntent(intent: Intent, completion: (Boolean) -> Unit) {
        // return completion(false) calls the callback with false and then leaves, so missing
        // extras or a missing id still report failure.
        val extras = intent.extras ?: return completion(false)
        val publisherItemId = extras.getString("publisher-item-id") ?: return completion(false)
        // Below API 33 the untyped getParcelable result is cast; from 33 on, the class-typed
        // overload is used.
        val notificationDescription = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelable<Parcelable>("notification_description") as? NotificationAlertDescription
        } else {
            extras.getParcelable("notification_description", NotificationAlertDescription::class.java)
        }

        // The source is chosen in this order. First comes "intent-source": NOTIFICATION gives
        // PushNotification with the description data or an empty map, and UNIVERSAL_LINK gives
        // UniversalLink. If that extra is missing or of another type, "saved-article-source" is
        // tried, and last a PushNotification with the description data.
        val source = (extras.get("intent-source") as? IntentSource)?.let {
            when (it) {
                IntentSource.NOTIFICATION -> {
                    val data: Map<String, String> = notificationDescription?.data ?: run {
                        Log.warn("Notification intent but no KEY_NOTIFICATION_DESCRIPTION found")
                        emptyMap()
                    }
                    NavigationSource.PushNotification(data)
                }
                IntentSource.UNIVERSAL_LINK -> NavigationSource.UniversalLink
            }
        } ?: (extras.get("saved-article-source") as? NavigationSource) ?: NavigationSource.PushNotification(
            notificationDescription?.data ?: mapOf()
        )

        newsArticleOpener.openArticleId(
            publisherItemId,
            groupId = null,
            navigationSource = source,
            shouldDisableSwiping = false,
            updateFrontTab = false
        ) { success ->
            if (!success) {
                Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT).show()
            }
            // completion runs for success and failure alike, after any toast.
            completion(success)
        }
    }
}
