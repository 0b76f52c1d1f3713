/*
 * Handles the same IssueDownloader callbacks as the intent-returning variant, but starts the
 * reader activity itself and reports only an OpenError, or null on success, to onFinishedOpening.
 * The onIssueReadyReceived flag keeps the finish callback from reporting an error once a ready
 * event has arrived, and cancelled runs report nothing. Each callback removes this request's entry
 * from presenter.issueDownloaderListeners.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

class OpenEditionListener(
    private val onFinishedOpening: (OpenError?) -> Unit,
    private val presenter: EditionPresenterImpl,
    private val edition: Edition,
    private val context: Context,
) : IssueDownloader.DownloadCallbacks {
    var onIssueReadyReceived = false

    override fun onDownloadProcessFinished(
        uuid: UUID,
        cancelled: Boolean,
        throwable: Throwable?,
    ) {
        Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $throwable" }

        if (!onIssueReadyReceived && !cancelled) {
            onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
            Log.error("Error opening edition: $throwable")
        }

        presenter.issueDownloaderListeners.remove(uuid)
    }

    override fun onIssueReady(uuid: UUID, intent: Intent?) {
        Log.debug { "uuid: $uuid" }
        onIssueReadyReceived = true

        if (intent == null) {
            Log.error("Unable to open issue.")
            onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
        } else {
            intent.putExtra("ProductTag", edition.productTag)
            intent.putExtra(
                "MaggioSpreadSelectionColor",
                presenter.spreadSelectionFrameColor,
            )

            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context
            // that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A breadcrumb records which edition was opened, in case a later error is reported.
            RichieErrorReporting.addBreadcrumb(
                "Opening Edition, title: '${edition.title}', product tag: '${edition.productTag}', id: '${edition.id}'",
            )
            context.startActivity(intent)
            // Success is reported only after startActivity has returned.
            onFinishedOpening(null)
        }

        // The entry is removed on both the success path and the null-intent path.
        presenter.issueDownloaderListeners.remove(uuid)
    }
}
