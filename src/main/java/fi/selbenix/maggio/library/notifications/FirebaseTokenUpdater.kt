package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Fetches the app's Firebase Cloud Messaging token. Without a configured Firebase app the error
 * callback gets the failure.
 */
class FirebaseTokenUpdater {
    fun updateToken(onToken: (String?) -> Unit, onError: (Throwable) -> Unit) {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    onToken(task.result)
                } else {
                    onError(task.exception ?: IllegalStateException("Firebase token request failed"))
                }
            }
        } catch (e: IllegalStateException) {
            onError(e)
        }
    }
}
