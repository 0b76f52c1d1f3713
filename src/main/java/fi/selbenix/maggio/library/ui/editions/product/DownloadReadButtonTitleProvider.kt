/*
 * Picks the label for an edition's action button: the read title when the provider reports the
 * edition's id as downloaded, otherwise the download title.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.res.Resources
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.standalone.R

internal class DownloadReadButtonTitleProvider(
    private val resources: Resources,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) {
    fun buttonTitleForProduct(edition: Edition): String =
        if (downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            resources.getString(R.string.ui_read_issue_button_title)
        } else {
            resources.getString(R.string.ui_download_issue_button_title)
        }
}
