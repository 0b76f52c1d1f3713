/*
 * Starts a view intent for the URL in the intent's extras and lets the system choose the app that
 * handles it.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import fi.selbenix.common.Log

/**
 * Opens the URL an intent names ("external-browser-url") in another app (the browser).
 */
internal class IntentUrlOpener(private val activity: Activity) {
    fun intentContainsExternalUrl(intent: Intent): Boolean = intent.extras?.getString(KEY_EXTERNAL_URL) != null

    fun openExternalUrlFromIntent(intent: Intent) {
        val url = intent.extras?.getString(KEY_EXTERNAL_URL) ?: return
        try {
            // Uri.parse does not validate the text; if no installed app handles the URI, the
            // exception is logged and nothing opens.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Log.warn(e)
        }
    }

    private companion object {
        const val KEY_EXTERNAL_URL = "external-browser-url"
    }
}
