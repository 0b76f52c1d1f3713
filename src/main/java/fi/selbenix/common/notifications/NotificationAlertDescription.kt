package fi.selbenix.common.notifications

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The string data of a push notification that opened the app.
 */
@Parcelize
data class NotificationAlertDescription(val data: Map<String, String>) : Parcelable {
    companion object {
        /**
         * Null when the payload holds nothing.
         */
        fun create(payload: Map<String, String>): NotificationAlertDescription? =
            if (payload.isEmpty()) null else NotificationAlertDescription(payload)
    }
}
