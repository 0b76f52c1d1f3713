/*
 * Carries the title and message text of a push-notification permission prompt, which map to JSON
 * keys of the same names.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
public data class PushNotificationsPermissionRequest(
    @SerializedName("title")
    val title: String,
    @SerializedName("message")
    val message: String
)
