/*
 * Reads a parcelable section front from the intent's extras and hands it to the callback. The
 * check and the open share one lookup, so a missing or wrongly typed extra makes the check false
 * and the open do nothing.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.common.utils.AndroidVersionUtils.parcelableExtraCompat
import fi.selbenix.maggio.library.ui.KEY_SECTION_URL_DATA

/**
 * Opens the section front an intent carries ("section-url-data").
 */
internal class IntentSectionUrlOpener(private val callback: (url: SectionUrl) -> Unit) {
    fun checkSectionUrlFromIntent(intent: Intent): Boolean = sectionUrl(intent) != null

    fun openSectionUrlFromIntent(intent: Intent) {
        val sectionUrl = sectionUrl(intent) ?: return
        callback(sectionUrl)
    }

    private fun sectionUrl(intent: Intent): SectionUrl? = intent.parcelableExtraCompat<SectionUrl>(KEY_SECTION_URL_DATA)
}
