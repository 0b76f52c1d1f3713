package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The user's settings and the last app config received, kept in the shared preferences
 * "user_profile": the config as its JSON with the ETag it came with.
 */
class UserProfile private constructor(private val preferences: SharedPreferences) {
    private val appConfigSubject: BehaviorSubject<AppConfig> = BehaviorSubject.create()

    init {
        preferences.getString(KEY_APP_CONFIG, null)?.let { json ->
            try {
                appConfigSubject.onNext(AppConfig.fromJson(json))
            } catch (e: Exception) {
                Log.warn(e)
            }
        }
    }

    /**
     * Null until a config has been received.
     */
    val appConfig: AppConfig?
        get() = appConfigSubject.value

    /**
     * Emits the current config and every later one.
     */
    val appConfigObservable: Observable<AppConfig>
        get() = appConfigSubject

    /**
     * The ETag of the stored app config.
     */
    val appConfigETag: String?
        get() = preferences.getString(KEY_APP_CONFIG_ETAG, null)

    /**
     * Stores [json], the app config it parses to, and the ETag that came with it.
     */
    fun setAppConfig(json: String, appConfig: AppConfig, etag: String?) {
        preferences.edit {
            putString(KEY_APP_CONFIG, json)
            putString(KEY_APP_CONFIG_ETAG, etag)
        }
        appConfigSubject.onNext(appConfig)
    }

    /**
     * Forgets the stored ETag, so the next update fetches the config in full.
     */
    fun clearETags() {
        preferences.edit { remove(KEY_APP_CONFIG_ETAG) }
    }

    var storageLocation: StorageOption
        get() = preferences.getString(KEY_STORAGE_LOCATION, null)?.let { StorageOption.valueOf(it) } ?: StorageOption.INTERNAL
        set(value) = preferences.edit { putString(KEY_STORAGE_LOCATION, value.name) }

    var userName: String?
        get() = preferences.getString(KEY_USER_NAME, null)
        set(value) = preferences.edit { putString(KEY_USER_NAME, value) }

    private val tokenSubject = BehaviorSubject.createDefault(Optional(preferences.getString(KEY_DISTFREE_TOKEN, null)))

    /**
     * The user's token from the entitlements service, null without one.
     */
    var distfreeToken: String?
        get() = preferences.getString(KEY_DISTFREE_TOKEN, null)
        set(value) {
            preferences.edit { putString(KEY_DISTFREE_TOKEN, value) }
            tokenSubject.onNext(Optional(value))
        }

    /**
     * Emits [distfreeToken] now and on every change.
     */
    val tokenObservable: Observable<Optional<String>>
        get() = tokenSubject

    var externalUserId: String?
        get() = preferences.getString(KEY_EXTERNAL_USER_ID, null)
        set(value) = preferences.edit { putString(KEY_EXTERNAL_USER_ID, value) }

    val tabConfigurations: Array<TabConfiguration>?
        get() = appConfig?.tabConfigurations

    /**
     * With tab groups, only the tabs some group lists; without, every tab.
     */
    val tabConfigurationsFilteredWithTabGroups: Array<TabConfiguration>?
        get() {
            val tabGroups = appConfig?.tabGroups ?: return tabConfigurations
            return tabConfigurations?.filter { tab -> tabGroups.any { it.hasTabId(tab.identifier) } }?.toTypedArray()
        }

    val pushNotificationsConfiguration: PushNotificationsConfiguration?
        get() = appConfig?.pushNotificationsConfiguration

    val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?
        get() = appConfig?.httpAnalyticsConfiguration

    val settingsViewConfiguration: SettingsViewConfiguration?
        get() = appConfig?.settingsViewConfiguration

    /**
     * In-app purchases are on when the paywall lists subscription products.
     */
    val isIapEnabled: Boolean
        get() = !appConfig?.paywallConfiguration?.iapProducts?.subscriptionProducts.isNullOrEmpty()

    /**
     * Sign-in is on when the config has an OAuth2 login.
     */
    val isUserLoginEnabled: Boolean
        get() = appConfig?.oauth2Config != null

    /**
     * The library's colours and button styles, from the app config's colours.
     */
    val uiConfiguration: UiConfiguration
        @JvmName("getUIConfiguration") get() = UiConfiguration(ColorConfiguration(appConfig?.colorsConfiguration))

    /**
     * The origin of the URLs that article web views load local assets and articles from; the
     * reserved ".invalid" domain never reaches the network, so every such request is intercepted.
     */
    val urlInterceptionPrefix: String
        get() = URL_INTERCEPTION_PREFIX

    companion object {
        private const val URL_INTERCEPTION_PREFIX = "https://local-assets.invalid"
        private const val KEY_APP_CONFIG = "appconfig"
        private const val KEY_APP_CONFIG_ETAG = "appconfig_etag"
        private const val KEY_STORAGE_LOCATION = "storage_location"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_EXTERNAL_USER_ID = "external_user_id"
        private const val KEY_DISTFREE_TOKEN = "distfree_token"

        @JvmStatic
        fun newInstance(context: Context): UserProfile =
            UserProfile(context.getSharedPreferences("user_profile", Context.MODE_PRIVATE))
    }
}
