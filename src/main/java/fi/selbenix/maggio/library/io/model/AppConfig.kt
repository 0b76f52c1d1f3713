/*
 * Holds the whole app configuration as one object that Gson fills from the JSON keys. Renaming a
 * JSON key therefore means changing its SerializedName, not the property name. Most sections are
 * nested configuration types read by the same Gson instance. privacy_policy_config stays a raw
 * Gson JsonObject, and remote_reporting is handed to kotlinx.serialization through
 * RemoteReportingAdapter. Some properties carry JvmField, so Java reads them as plain fields
 * instead of through getters. The derived checks only test what was read and change nothing.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.books.BooksConfig
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import java.lang.reflect.Type
import java.net.URL
import kotlinx.serialization.builtins.ListSerializer

/**
 * The app configuration the distribution service sends, read by Gson from a JSON object with the
 * snake_case keys named below. A missing key leaves null (false for flags).
 */
class AppConfig(
    @JvmField @SerializedName("tab_configurations") val tabConfigurations: Array<TabConfiguration>?,
    @JvmField @SerializedName("tab_groups") val tabGroups: Array<TabGroupConfig>?,
    @JvmField @SerializedName("news_config") val newsConfig: NewsConfig?,
    @JvmField @SerializedName("in_app_update_config") val inAppUpdateConfig: InAppUpdateConfig?,
    @JvmField @SerializedName("show_on_launch") val showOnLaunchConfigurations: List<ShowOnLaunchConfiguration>?,
    @JvmField @SerializedName("bottom_tab_bar") val bottomTabBarConfiguration: BottomTabBarConfiguration?,
    @JvmField @SerializedName("books_config") val booksConfig: BooksConfig?,
    @SerializedName("settings_view") val settingsViewConfiguration: SettingsViewConfiguration?,
    @SerializedName("oauth2_config") val oauth2Config: OAuth2Config?,
    @SerializedName("paywall_config") val paywallConfiguration: PaywallConfiguration?,
    @SerializedName("review_prompt_config") val reviewPromptConfig: ReviewPromptConfig?,
    @SerializedName("editions_sdk_enabled") val isEditionsSdkEnabled: Boolean,
    @SerializedName("editions_issue_metadata_url") val editionsIssueMetadataUrl: URL?,
    @SerializedName("enable_appconfig_change_restart") val enableAppconfigChangeRestart: Boolean,
    @SerializedName("force_foreground_restart_identifier") val forceForegroundRestartIdentifier: String?,
    @SerializedName("article_asset_feed_url") val articleAssetFeedUrl: URL?,
    @SerializedName("registration_url") val registrationUrl: String?,
    @SerializedName("consent_ui_config") val consentUIConfig: ConsentUIConfig?,
    @SerializedName("news_cache_config") val newsCacheConfig: NewsCacheConfig?,
    @SerializedName("user_zoom_adjust_enabled") val isUserZoomAdjustEnabled: Boolean,
    @SerializedName("disable_article_swiper_overscroll_fix") val disableArticleSwiperOverscrollFix: Boolean,
    @SerializedName("disable_entitlements_refresh_in_background") val disableEntitlementsRefreshInBackground: Boolean,
    @SerializedName("push_notifications_configuration") val pushNotificationsConfiguration: PushNotificationsConfiguration?,
    @SerializedName("analytics_configuration") val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    @JsonAdapter(RemoteReportingAdapter::class)
    @SerializedName("remote_reporting") val remoteReporting: List<RemoteReporting>?,
    @SerializedName("entitlements_url") val entitlementsUrl: String?,
    @SerializedName("entitlements_method") val entitlementsMethod: String?,
    @SerializedName("bookshelf_list_config") val bookshelfListConfig: BookshelfListConfig?,
    @SerializedName("editions_error_asset_mapping") val editionsErrorAssetMapping: Map<String, String>?,
    @SerializedName("privacy_policy_config") val privacyPolicyConfiguration: JsonObject?,
    @SerializedName("external_cmp") val externalCmpConfig: String?,
    @SerializedName("ad_provider_config") val adProviderConfig: String?,
    @SerializedName("colors") val colorsConfiguration: AppColorConfiguration?,
    @SerializedName("top_bar_config") val topBarConfig: TopBarConfig?,
    @SerializedName("navigation_mode") val navigationMode: NavigationMode?,
    @SerializedName("app_logo_position") val appLogoPosition: AppLogoPosition?,
    @SerializedName("settings_development_screen") val settingsDevelopmentScreenConfig: SettingsDevelopmentScreenConfig?,
) {
    // True whenever books_config was present and not null in the JSON, whatever its content.
    val hasBooksConfig: Boolean
        get() = booksConfig != null

    /**
     * Editions issues are shown when the editions SDK is on and has an issue metadata URL.
     */
    fun containsIssues(): Boolean = isEditionsSdkEnabled && editionsIssueMetadataUrl != null

    companion object {
        /**
         * Parses with the shared default Gson, so any type adapters registered there apply to the
         * nested sections too. Malformed JSON makes Gson throw rather than return a partial
         * configuration.
         */
        fun fromJson(json: String): AppConfig = GsonProvider.defaultGson.fromJson(json, AppConfig::class.java)
    }
}

/**
 * RemoteReporting is read by kotlinx.serialization, which knows its matchers.
 */
internal class RemoteReportingAdapter : JsonDeserializer<List<RemoteReporting>> {
    /**
     * Gson calls this for remote_reporting because of the JsonAdapter annotation on that property.
     * The element is written back to text and decoded as a list with the shared kotlinx settings.
     * A value that is not an array, or an entry the serializer rejects, throws and fails the whole
     * AppConfig parse. A JSON null never reaches this method and leaves the property null, because
     * JsonAdapter is null-safe by default.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<RemoteReporting> =
        JsonSerialization.default.decodeFromString(ListSerializer(RemoteReporting.serializer()), json.toString())
}
