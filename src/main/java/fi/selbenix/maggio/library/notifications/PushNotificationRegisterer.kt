/*
 * Keeps the backend's push registration in step with the Firebase token stored in preferences and
 * the topics that the push configuration enables. The last seen token and topic list are kept in
 * fields, seeded from preferences and config at construction. updateRegistrationIfNeeded compares
 * fresh values against them, reports any change to analytics, and, unless there is no token or the
 * app is in the background with the same token, schedules a debounced registration request. It
 * also runs each time the user profile's token observable emits a distinct value.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class PushNotificationRegisterer(
  private val context: Context,
  private val userProfile: UserProfile,
  private val pushNotificationConfigProvider: PushNotificationConfigProvider,
  private val preferences: SharedPreferences,
  private val notificationRequestHandler: NotificationRequestHandler,
  private val appInstallIdentifier: AppInstallIdentifier
) {

  private val disposeBag = CompositeDisposable()
  private val applicationLifecycle = ApplicationLifecycle(null, true)

  /**
   * Last topic list and token seen; updateRegistrationIfNeeded compares against these to decide
   * whether anything changed.
   */
  private var currentActiveTopics: List<String> = emptyList()
  private var currentToken: String? = null
  private var registerDebounceJob: Job? = null

  /**
   * We need to maintain this and see if an analytics item was sent in this runtime
   */
  private var initialStatusSentToAnalytics = false

  init {
    // Seeded from preferences so that a first update with the same stored token counts as
    // unchanged.
    currentToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
    pushNotificationConfigProvider.pushNotificationConfig?.let {
      currentActiveTopics = it.currentActiveTopicsFromConfig()
    }
    userProfile.tokenObservable
      .distinctUntilChanged()
      // Re-check the registration whenever the user token changes
      .subscribeBy {
        updateRegistrationIfNeeded()
      }.disposeIn(disposeBag)
  }

  /**
   * With an assetName, only auto-enabled topics without a name are used. Otherwise a topic must be
   * enabled in the user's settings, and named topics also need user-visible notifications on.
   * Example: A (no name, enabled) and B ("Sports", enabled) with user-visible notifications off
   * give [A].
   */
  private fun PushNotificationsConfiguration.currentActiveTopicsFromConfig(): List<String> {
    return if (assetName != null) {
      // Only auto-enabled topics without a user visible name
      topics.mapNotNull { if (it.autoEnable && it.name == null) it.id else null }
    } else {
      val notificationSettings = PushNotificationSettings(userProfile, this)
      val areUserVisiblePushNotificationsEnabled = notificationSettings.areUserVisiblePushNotificationsEnabled
      topics.mapNotNull {
        if (notificationSettings.isTopicEnabled(it.id) && (it.name == null || areUserVisiblePushNotificationsEnabled)) {
          it.id
        } else null
      }
    }
  }

  private fun registerToken(
    token: String,
    senderId: String,
    appIdentifier: String,
    userAgent: String?,
    topicIds: List<String>,
    version: String,
    notificationRequestHandler: NotificationRequestHandler,
    externalUserId: String?,
    areNotificationEnabled: Boolean
  ) {
    // Only take the last one and allow at most once per second
    registerDebounceJob?.cancel()
    // Cancelling the previous job and then waiting a second means that, of several calls within a
    // second, only the last one sends a request.
    registerDebounceJob = launchWithOuterScope(Scopes.main) {
      delay(1000)
      val registrationParams = JSONObject().apply {
        try {
          put("app_id", appIdentifier)
          put("app_install_id", appInstallIdentifier.id)
          put("firebase_registration_id", token)
          put("firebase_sender_id", senderId)
          userAgent?.let { put("user_agent", it) }
          put("topics", JSONArray(topicIds))
          put("version", version)
          externalUserId?.let { put("external_user_id", it) }
          put("notifications_enabled", areNotificationEnabled)
        } catch (e: JSONException) {
          Log.error(e)
          // Leaves the coroutine, so no request is sent when building the JSON fails.
          return@launchWithOuterScope
        }
      }
      Log.info("Registering push notification topics '$topicIds' for token '$token'")
      notificationRequestHandler.registerToken(registrationParams)
    }
  }

  /**
   * The flag is set even when there is no token, so a token that appears later is reported only
   * through the change check in updateRegistrationIfNeeded.
   */
  private fun sendInitialStatusIfNotSent() {
    if (!initialStatusSentToAnalytics) {
      currentToken?.let { token ->
        try {
          sendNotificationsSubscriptionStatus(token, currentActiveTopics.toTypedArray())
        } catch (e: Exception) {
          Log.error("Error sending notification subscription status: ${e.message}")
        }
      }
      initialStatusSentToAnalytics = true
    }
  }

  /**
   * Register with the backend
   *
   * Doesn't do anything itself if there's no config.
   */
  fun updateRegistrationIfNeeded() {
    sendInitialStatusIfNotSent()
    // Runs after the initial analytics status, so that status is sent even without a config.
    val config = pushNotificationConfigProvider.pushNotificationConfig ?: return

    // Retrieve token stored when we were registered with firebase
    val token: String? = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)

    val appId = config.appId
    val userAgent: String? = UserAgent.getUserAgent(context)
    val version = Librarian.getBuildVersion(context)
    val senderId = context.getString(R.string.gcm_defaultSenderId)
    val activeTopics = config.currentActiveTopicsFromConfig()
    // Both comparisons use the values from the previous call, or the seeded values on the first
    // call.
    val tokenUnchanged = currentToken == token
    val tokenAndTopicsUnchanged = tokenUnchanged && currentActiveTopics == activeTopics
    val externalUserId = userProfile.externalUserId

    // Stored before the early returns below. A background call with the same token still records
    // new topics, and the next foreground call registers them because the token is unchanged and
    // the app is no longer in the background.
    currentToken = token
    currentActiveTopics = activeTopics

    // If either token or topic has changed, send the subscription status to analytics
    if (token != null && !tokenAndTopicsUnchanged) {
      sendNotificationsSubscriptionStatus(token, activeTopics.toTypedArray())
    }

    // Skip when there is no token, or when in background with an unchanged token
    val appInBackground = applicationLifecycle.appInBackground
    // Example: same token, topics changed, app in background: analytics is sent but no
    // registration. The same case in the foreground registers.
    if (token == null || (appInBackground && tokenUnchanged)) {
      return
    }
    registerToken(
      token = token,
      senderId = senderId,
      appIdentifier = appId,
      userAgent = userAgent,
      topicIds = activeTopics,
      version = version,
      notificationRequestHandler = notificationRequestHandler,
      externalUserId = externalUserId,
      areNotificationEnabled = AndroidVersionUtils.areNotificationsEnabled(context)
    )
  }
}
