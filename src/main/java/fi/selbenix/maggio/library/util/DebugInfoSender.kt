/*
 * Builds a plain-text report of app and device details, for display or for the share sheet. The
 * debugInfo getter joins seven labelled lines from the app's debug info provider, Build fields and
 * the user agent, and sendDebugInfo reuses that getter, so both give the same text.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R

/**
 * The app's debug information as text, shown in the app or sent through the share sheet.
 */
class DebugInfoSender(private val activity: Activity) {
    /**
     * Null until the app instance is ready.
     */
    val debugInfo: String?
        get() {
            val info = Provider.async?.appDebugInfoProvider ?: return null
            return listOf(
                "App: ${info.appName}",
                "Version: ${info.versionNumber}",
                "User token: ${info.userToken}",
                "Signed in: ${info.isSignedIn}",
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}",
                "Android: ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
                "User agent: ${UserAgent.getUserAgent(activity)}",
            ).joinToString("\n")
        }

    fun sendDebugInfo() {
        // While debugInfo is null the call ends here, and no share sheet is shown.
        val text = debugInfo ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ui_debug_info_subject))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            // A null chooser title leaves the system's own title. The catch logs a warning instead
            // of crashing when no app takes plain text.
            activity.startActivity(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app to send debug info: $e")
        }
    }
}
