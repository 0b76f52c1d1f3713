/*
 * Receives Firebase messages and token updates. It passes messages to the notifications manager,
 * saves each new token under TOKEN_KEY, and then asks the manager to update the registration.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider

/**
 * Receives Firebase messages and token updates and forwards them to [NotificationsManager].
 */
public class RichiePushFirebaseMessagingService : FirebaseMessagingService() {
  /**
   * Resolved once, when the service instance is created.
   */
  private val notificationsManager: NotificationsManager = Provider.static.notificationsManager

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    notificationsManager.processMessage(remoteMessage)
  }

  override fun onNewToken(token: String) {
    val editor: SharedPreferences.Editor = AndroidVersionUtils.legacyPreferences(this).edit()
    editor.putString(TOKEN_KEY, token)
    // apply writes to disk asynchronously, but the in-memory value is visible to readers right
    // away.
    editor.apply()
    notificationsManager.updateRegistration()
  }

  companion object {
    /**
     * The same key is read by PushNotificationRegisterer to get the current token.
     */
    const val TOKEN_KEY = "push_instance_token"
  }
}
