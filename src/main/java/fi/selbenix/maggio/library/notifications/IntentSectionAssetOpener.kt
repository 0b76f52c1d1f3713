/*
 * The check and the open read the same extra, so the callback runs only for an intent whose check
 * returns true; what opening means is left to the callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.maggio.library.ui.KEY_SECTION_ASSET_NAME

/**
 * Opens the section asset an intent names ("section-asset-name").
 */
internal class IntentSectionAssetOpener(private val callback: (SectionAssetName) -> Unit) {
    fun intentContainsSectionAsset(intent: Intent): Boolean = intent.extras?.getString(KEY_SECTION_ASSET_NAME) != null

    fun openSectionAsset(intent: Intent) {
        val name = intent.extras?.getString(KEY_SECTION_ASSET_NAME) ?: return
        callback(name)
    }
}
