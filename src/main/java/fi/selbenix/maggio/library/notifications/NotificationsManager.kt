/*
 * Coordinates push notifications for the app: it owns a PushNotificationRegisterer, persists each
 * push user token the request handler publishes and exposes it as a StateFlow, and manages the
 * POST_NOTIFICATIONS runtime permission. The permission flow needs an order:
 * registerForNotificationPermissionAlert sets up the activity-result launcher, and
 * requestNotificationPermission only warns until that has happened. Incoming FCM messages and
 * launch bundles are turned into data maps and passed to the config provider's notification
 * handler. Registration updates and message handling first wait for the user profile's first app
 * config value.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import androidx.core.content.edit

import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import io.reactivex.Single

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class NotificationsManager(
    private val context: Context,
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val toastPoster: ForegroundToastPoster,
    notificationRequestHandler: NotificationRequestHandler,
    appInstallIdentifier: AppInstallIdentifier,
) {
    private val registerer = PushNotificationRegisterer(
        context,
        userProfile,
        pushNotificationConfigProvider,
        preferences,
        notificationRequestHandler,
        appInstallIdentifier
    )

    /**
     * Kept in memory only. Without force, it allows at most one permission launch per manager
     * instance, separate from the persisted KEY_PERMISSION_REQUESTED flag.
     */
    private var hasAskedForNotificationPermission = false
    private var notificationPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Emitted after each permission dialog result, whether granted or denied; buffered the same
     * way as the token flow.
     */
    private val permissionRequestFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    public val didRequestNotificationPermission: SharedFlow<Unit> = permissionRequestFlow.asSharedFlow()

    /**
     * Starts from the stored token, so collectors see the last persisted value before any new
     * registration response arrives.
     */
    private val _pushUserToken: MutableStateFlow<String?> = MutableStateFlow(preferences.getString(KEY_PUSH_USER_TOKEN, null))
    public val pushUserToken: StateFlow<String?> = _pushUserToken.asStateFlow()

    init {
        // When notifications are already on, the flag is recorded as requested even though no
        // dialog was shown.
        if (AndroidVersionUtils.areNotificationsEnabled(context)) {
            preferences.edit {
                putBoolean(KEY_PERMISSION_REQUESTED, true)
            }
        }

        // Persist and publish every push user token received from the registration responses
        notificationRequestHandler.didReceivePushUserToken
            .onEach { token ->
                preferences.edit {
                    // Stored so that the next manager instance starts its StateFlow from this
                    // token.
                    putString(KEY_PUSH_USER_TOKEN, token)
                }

                _pushUserToken.value = token
            }
            .launchIn(Scopes.main)
    }

    public companion object {
        public const val KEY_PERMISSION_REQUESTED: String = "permission_requested"

        private const val KEY_PUSH_USER_TOKEN = "push_user_token"
    }

    public fun checkNotificationFromBundle(extras: Bundle?): Boolean {
        // A null bundle or one without a string "task_id" gives false.
        val taskId = extras?.getString("task_id")

        return taskId != null
    }

    public fun openSystemPushSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)

        // The context may be a non-activity context, and starting an activity from one requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

        context.startActivity(intent)
    }

    public fun registerForNotificationPermissionAlert(activity: AppCompatActivity) {
        // AndroidX requires registerForActivityResult before the activity is started. The launcher
        // is registered only on API 33+, where POST_NOTIFICATIONS is a runtime permission, and
        // only while notifications are off. Each activity registers its own, so a forced request
        // never launches a destroyed activity's launcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AndroidVersionUtils.areNotificationsEnabled(activity)) {
            notificationPermissionLauncher = activity.registerForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) {
                // The permission result is ignored; registration is refreshed whatever the user
                // chose.
                updateRegistration()

                permissionRequestFlow.tryEmit(Unit)
            }
        }
    }

    /**
     * Updates the push notification registration once the app config is available.
     */
    public fun updateRegistration() {
        // Runs once after the first app config value; if the observable completes without
        // emitting, the Single errors and the registerer is not called.
        appConfigIsAvailable.subscribeBy {
            registerer.updateRegistrationIfNeeded()
        }
    }

    @JvmOverloads
    public fun requestNotificationPermission(context: Context, force: Boolean = false) {
        // There is no launcher below API 33, when notifications were already enabled at
        // registration, or when no activity registered one; the call then only logs.
        if (notificationPermissionLauncher == null) {
            Log.warn {
                "Notification permission launcher has not been set."
            }

            return
        }

        // force skips only the once-per-instance check; the call is still a no-op below API 33 or
        // when notifications are already enabled.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !AndroidVersionUtils.areNotificationsEnabled(context)
            && (!hasAskedForNotificationPermission || force)
        ) {
            notificationPermissionLauncher?.launch(POST_NOTIFICATIONS)

            // Recorded when the dialog is launched, before the user answers it.
            preferences.edit {
                putBoolean(KEY_PERMISSION_REQUESTED, true)
            }

            hasAskedForNotificationPermission = true
        }
    }

    public fun processMessage(message: RemoteMessage) {
        appConfigIsAvailable.subscribeBy {
            Log.info("Received push notification: $message")

            processNotification(message.notification)
            processData(message.data)
        }
    }

    public fun processMessage(extras: Bundle?) {
        // Null extras do nothing. Otherwise the map holds "task_id" plus every configured data
        // key, and keys missing from the bundle are stored with null values.
        appConfigIsAvailable.subscribeBy {
            if (extras != null) {
                val messageMap = ArrayMap<String, String?>(0)

                with(messageMap) {
                    put("task_id", extras.getString("task_id"))

                    pushNotificationConfigProvider.pushNotificationDataKeys.forEach {
                        put(it, extras.getString(it))
                    }
                }

                @Suppress("UNCHECKED_CAST")
                processData(messageMap as Map<String, String>)
            }
        }
    }

    /**
     * Each access builds a new Single that subscribes afresh, takes the first config and maps it
     * to Unit; an empty observable makes singleOrError fail.
     */
    private val appConfigIsAvailable: Single<Unit>
        get() = userProfile.appConfigObservable.take(1).singleOrError().map { }

    private fun handleNotification(data: Map<String, String>) {
        pushNotificationConfigProvider.createPushNotificationDataHandler(context).handleNotification(
            data,
            R.string.default_notification_channel_id,
            R.drawable.issue_download_notification_small_icon,
            LaunchActivity::class.java,
            // One request code, and notification, per push: pushes with the same task id replace
            // each other's.
            (data["task_id"] ?: data.toString()).hashCode(),
        )
    }

    private fun processData(data: Map<String, String>?) {
        if (data == null) {
            Log.warn("Wrong data in FCM message")
            return
        }

        // A missing token or task id is only logged; the notification is still handled.
        val token = preferences.getString("push_instance_token", null)
        val taskId = data["task_id"]

        if (token == null) {
            Log.warn("No token stored available.")
        }

        if (taskId == null) {
            Log.warn("Notification id is missing from  message")
        }

        handleNotification(data)
    }

    private fun processNotification(notification: RemoteMessage.Notification?) {
        val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig

        // A toast appears only when the message has a notification part and a push config exists.
        if (notification != null && pushNotificationConfig != null) {
            showNotificationToast(notification)
        }
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // Posted to the main looper, so the toast is shown from the main thread whichever thread
        // delivered the message; a null body shows nothing.
        Handler(Looper.getMainLooper()).post {
            notification.body?.let { body ->
                toastPoster.post(body, Toast.LENGTH_LONG)
            }
        }
    }

}
