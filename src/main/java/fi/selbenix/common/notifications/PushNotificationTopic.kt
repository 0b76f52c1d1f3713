package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parsed by both Gson and kotlinx.serialization, like [PushNotificationsConfiguration].
 */
@Serializable
data class PushNotificationTopic(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("auto_enable")
    @SerialName("auto_enable")
    val autoEnable: Boolean,
)
