/*
 * Turns a push's key/value data into one notification whose tap intent carries the same data as
 * extras, so the opened activity can read target keys such as the tab id or issue guid. Nothing is
 * shown when the data has neither title nor body, or when the user has turned notifications off
 * for the app.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription

/**
 * Shows a push's data as a system notification, its id [requestCode]. Tapping it starts the given
 * activity with the data as string extras and as a [NotificationAlertDescription]
 * ("notification_description").
 */
class PushNotificationDataHandler(private val context: Context) {
    fun handleNotification(
        data: Map<String, String>,
        @StringRes channelId: Int,
        @DrawableRes smallIcon: Int,
        activity: Class<out Activity>,
        requestCode: Int,
    ) {
        val title = data[KEY_TITLE]
        val body = data[KEY_BODY]
        // A push with no text shows no notification.
        if (title == null && body == null) {
            Log.info("Push notification without title or body")
            return
        }
        val notificationManager = NotificationManagerCompat.from(context)
        if (!notificationManager.areNotificationsEnabled()) {
            Log.info("Notifications are disabled")
            return
        }

        // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP brings an
        // existing instance of the activity forward and drops the activities above it.
        val intent = Intent(context, activity).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            data.forEach { (key, value) -> putExtra(key, value) }
            NotificationAlertDescription.create(data)?.let { putExtra(KEY_NOTIFICATION_DESCRIPTION, it) }
        }
        // The request code identifies the pending intent: a later push with the same code replaces
        // the earlier extras (FLAG_UPDATE_CURRENT), and FLAG_IMMUTABLE keeps them from being
        // altered by whoever fires it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The channel id is a string resource resolved here. On API 26+ a channel with that id
        // must already exist for the notification to show.
        val notification = NotificationCompat.Builder(context, context.getString(channelId))
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // A SecurityException from notify is logged and the notification dropped, so push handling
        // goes on.
        try {
            notificationManager.notify(requestCode, notification)
        } catch (e: SecurityException) {
            Log.warn(e)
        }
    }

    companion object {
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"
        const val KEY_NOTIFICATION_DESCRIPTION = "notification_description"
    }
}
