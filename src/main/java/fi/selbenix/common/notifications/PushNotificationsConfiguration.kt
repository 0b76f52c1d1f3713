/*
 * Holds push-notification settings decoded from snake_case JSON. Each key is declared for both
 * Gson and kotlinx.serialization, so either library maps the same document onto these properties.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The topics property needs no SerialName because its Kotlin name already equals its JSON key.
 * Under kotlinx.serialization, registrationUrl is decoded through UrlSerializer.
 */
@Serializable
public data class PushNotificationsConfiguration(
    @SerializedName("push_app_id")
    @SerialName("push_app_id")
    val appId: String,
    @SerializedName("registration_url")
    @SerialName("registration_url")
    @Serializable(with = UrlSerializer::class)
    val registrationUrl: URL,
    @SerializedName("topics_description")
    @SerialName("topics_description")
    val topicsDescription: String,
    @SerializedName("topics_title")
    @SerialName("topics_title")
    val topicsTitle: String?,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
    @SerializedName("permission_request")
    @SerialName("permission_request")
    val permissionRequest: PushNotificationsPermissionRequest?,
    @SerializedName("request_permission_on_launch")
    @SerialName("request_permission_on_launch")
    val _requestPermissionOnLaunch: Boolean?,
    @SerializedName("asset_name")
    @SerialName("asset_name")
    val assetName: String?
) {
    /**
     * A missing or null flag means asking for permission on launch: null gives true, while an
     * explicit false stays false.
     */
    val requestPermissionOnLaunch: Boolean get() = _requestPermissionOnLaunch ?: true
}
