package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Creates and deletes the app's notification channels (API 26+; nothing to do before).
 */
object NotificationUtils {
    /**
     * Creates the channel, or renames an existing one; a silent channel makes no sound or
     * vibration.
     */
    @JvmStatic
    fun configureNotificationChannel(
        applicationContext: Context,
        channelId: String,
        channelName: String,
        silentNotification: Boolean,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val importance = if (silentNotification) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, channelName, importance).apply {
            if (silentNotification) {
                setSound(null, null)
                enableVibration(false)
            }
        }
        applicationContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    @JvmStatic
    fun deleteNotificationChannel(applicationContext: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        applicationContext.getSystemService(NotificationManager::class.java)?.deleteNotificationChannel(channelId)
    }
}
