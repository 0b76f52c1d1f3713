package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding

/**
 * Loads the edition's cover into the item's image; the load is canceled through the answer.
 */
internal fun configureCover(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverBitmapProvider,
): Cancelable = loadCover(edition, binding.mImage, coverProvider)

internal fun loadCover(edition: Edition, image: ImageView, coverProvider: EditionCoverBitmapProvider): Cancelable {
    image.setImageBitmap(null)
    return coverProvider.coverBitmap(edition) { bitmap -> image.setImageBitmap(bitmap) }
}

/**
 * Shows a download: its progress bar while it runs, the spinner while an edition about to open
 * has no progress yet; the cover dims while either shows. No download (null) hides both.
 */
internal fun updateDownloadProgressView(
    image: ImageView,
    progressView: ProgressBar,
    preparingSpinner: View,
    downloadInformation: EditionDownloadInformation?,
) {
    if (downloadInformation == null) {
        progressView.visibility = View.GONE
        preparingSpinner.visibility = View.GONE
        image.alpha = 1f
        return
    }
    val preparing = downloadInformation.isOpeningSoon && downloadInformation.progress <= 0f
    preparingSpinner.visibility = if (preparing) View.VISIBLE else View.GONE
    progressView.visibility = if (preparing) View.GONE else View.VISIBLE
    progressView.progress = (downloadInformation.progress * progressView.max).toInt()
    image.alpha = 0.5f
}
