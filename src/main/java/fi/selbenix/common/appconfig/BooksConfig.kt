/*
 * Holds the app's remote configuration, decoded from JSON with kotlinx.serialization, where each
 * property reads the snake_case key named in its SerialName annotation, or its own name when it
 * has none. URL properties are built from strings by UrlSerializer for the one required URL and by
 * OptionalUrlSerializer for the nullable ones. The class implements SdkConfig by overriding
 * adsIdentifier. The editions and audio billing inputs stay private and are read only through the
 * derived getters at the end.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No constructor parameter has a default value, so under default Json settings every key must
 * appear in the input, even for nullable types, where an explicit null is accepted. The alert
 * property has no SerialName, so it is read from the key "alert". Data class equality and copy
 * cover all parameters, including the private ones.
 */
@Serializable
data class BooksConfig(
    @SerialName("richie_app_id")
    override val adsIdentifier: String?,
    @SerialName("app_content_compositions")
    val appContentCompositions: List<String>,
    @SerialName("book_prefix_url")
    @Serializable(with = UrlSerializer::class)
    val bookPrefixUrl: URL,
    @SerialName("book_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val bookAccessPrefixUrl: URL?,
    @SerialName("album_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val albumPrefixUrl: URL?,
    @SerialName("album_access_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val albumAccessPrefixUrl: URL?,
    @SerialName("playlist_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val playlistPrefixUrl: URL?,
    @SerialName("podcast_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val podcastPrefixUrl: URL?,
    @SerialName("podcast_query_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val podcastQueryUrl: URL?,
    val alert: AlertDescription?,
    @SerialName("ratings_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val ratingsPrefixUrl: URL?,
    @SerialName("reading_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readingListSyncUrl: URL?,
    @SerialName("reading_position_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readingPositionSyncUrl: URL?,
    @SerialName("read_books_list_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val readBooksListSyncUrl: URL?,
    @SerialName("customer_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val customerRecommendationUrl: URL?,
    @SerialName("product_recommendations_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val productRecommendationUrl: URL?,
    @SerialName("playlists_sync_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val playlistsSyncUrl: URL?,
    @SerialName("track_metadata_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val trackMetadataUrl: URL?,
    @SerialName("composition_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val compositionPrefixUrl: URL?,
    @SerialName("push_notifications_configuration")
    val pushNotificationConfig: PushNotificationsConfiguration?,
    @SerialName("entitlements_worker_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val entitlementsWorkerUrl: URL?,
    @SerialName("privacy_policy_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val privacyPolicyUrl: URL?,
    @SerialName("feedback_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val feedbackUrl: URL?,
    @SerialName("web_forgot_password_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val forgotPasswordUrl: URL?,
    @SerialName("manage_account_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val manageAccountUrl: URL?,
    @SerialName("faq_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val faqUrl: URL?,
    @SerialName("emailverify_prefix_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val emailverifyPrefixUrl: URL?,
    @SerialName("access_token_verify_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val accessTokenVerifyUrl: URL?,
    @SerialName("contact_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val contactUrl: URL?,
    @SerialName("analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerialName("remote_reporting")
    val remoteReporting: Collection<RemoteReporting>?,

    // Editions
    @SerialName("editions_issue_list_url_template")
    private val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs")
    private val editionsOrgs: List<String>?,

    @SerialName("send_audio_billing_events")
    private val _sendAudioBillingEvents: Boolean?
) : SdkConfig {
    // Checks only for null, not for content. An empty editions_orgs list with any template string,
    // even an empty one, still gives true. If either value is null this is false, and the private
    // fields give no other way to reach them.
    val hasRequiredEditionsProperties: Boolean
        get() = editionsIssueListUrlTemplate != null && editionsOrgs != null

    // Turns the three-state input into a plain flag. Null becomes false, so only an explicit true
    // in the config enables sending audio billing events.
    val sendAudioBillingEvents: Boolean
        get() = _sendAudioBillingEvents ?: false
}
