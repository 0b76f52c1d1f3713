/*
 * Passes the intent's tab id extra to the callback; without that string extra the check is false
 * and opening does nothing.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.maggio.library.ui.KEY_TAB_ID

/**
 * Shows the tab an intent names ("tab-id").
 */
internal class IntentTabOpener(private val callback: (TabId) -> Unit) {
    fun checkTabIdFromIntent(intent: Intent): Boolean = intent.extras?.getString(KEY_TAB_ID) != null

    fun openTabFromIntent(intent: Intent) {
        val tabId = intent.extras?.getString(KEY_TAB_ID) ?: return
        callback(tabId)
    }
}
