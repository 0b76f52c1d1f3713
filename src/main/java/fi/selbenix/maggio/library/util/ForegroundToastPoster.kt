package fi.selbenix.maggio.library.util

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.UiThreadExecutor

/**
 * Shows toasts from any thread, but only while the app is in the foreground; a toast posted in
 * the background is dropped.
 */
class ForegroundToastPoster(
    private val context: Context,
    private val applicationLifecycle: ApplicationLifecycle,
) {
    fun post(message: String, duration: Int) {
        UiThreadExecutor.execute {
            if (!applicationLifecycle.appInBackground) {
                Toast.makeText(context, message, duration).show()
            }
        }
    }
}
