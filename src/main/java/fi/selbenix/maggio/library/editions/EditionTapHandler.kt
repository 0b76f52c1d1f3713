/*
 * Routes a tap on an edition to one of three actions, checked in this order: cancel a download in
 * progress, open an edition already on the device, or start a download marked as opening whose
 * completion callback opens it. Opening goes through the presenter. An error shows a long toast
 * with the edition's title, and success tells the review prompt tracker that an issue was read,
 * when the async provider has one.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import android.widget.Toast
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R

/**
 * A tapped edition opens when it is downloaded; otherwise it is downloaded and then opened. A tap
 * on an edition being downloaded cancels the download.
 */
class EditionTapHandler(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
) {
    fun handleTap(edition: Edition) {
        when {
            // Checked first, so a second tap during a download cancels it instead of reaching the
            // open or download branches.
            downloadCoordinator.isDownloading(edition) -> downloadCoordinator.cancel(edition)
            downloadedEditionsProvider.isEditionDownloaded(edition.id) -> open(edition)
            else -> downloadCoordinator.download(edition, isOpening = true) { open(it) }
        }
    }

    private fun open(edition: Edition) {
        editionPresenter.openEdition(edition) { error ->
            if (error != null) {
                Toast.makeText(context, context.getString(R.string.ui_error_issue_open_error, edition.title), Toast.LENGTH_LONG).show()
            } else {
                Provider.async?.reviewPromptManager?.tracker?.onIssueRead()
            }
        }
    }
}
