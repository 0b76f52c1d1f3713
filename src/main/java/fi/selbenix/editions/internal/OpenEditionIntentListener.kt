/*
 * Turns the IssueDownloader callbacks for one open request into an Intent, or an OpenError, passed
 * to onIntentReady without starting any activity. onIssueReady sets a flag, so the later
 * process-finished callback reports an error only when no ready event arrived and the process was
 * not cancelled. Both callbacks remove this request's entry from
 * presenter.issueDownloaderListeners.
 */
package fi.selbenix.editions.internal

import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

class OpenEditionIntentListener(
    private val onIntentReady: (Intent?, OpenError?) -> Unit,
    private val presenter: EditionPresenterImpl,
    private val edition: Edition,
) : IssueDownloader.DownloadCallbacks {
    var onIssueReadyReceived = false

    override fun onDownloadProcessFinished(
        uuid: UUID,
        cancelled: Boolean,
        throwable: Throwable?,
    ) {
        Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $throwable" }

        // A cancelled run ends silently, and onIntentReady is never called.
        if (!onIssueReadyReceived && !cancelled) {
            onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
            Log.error("Error opening edition: $throwable")
        }

        presenter.issueDownloaderListeners.remove(uuid)
    }

    override fun onIssueReady(uuid: UUID, intent: Intent?) {
        Log.debug { "uuid: $uuid" }
        onIssueReadyReceived = true

        // A ready event without an intent still sets the flag, so the finish callback does not
        // report a second error.
        if (intent == null) {
            Log.error("Unable to open issue.")
            onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
        } else {
            // The intent carries the product tag and the presenter's spread selection color as
            // extras.
            intent.putExtra("ProductTag", edition.productTag)
            intent.putExtra(
                "MaggioSpreadSelectionColor",
                presenter.spreadSelectionFrameColor,
            )

            onIntentReady(intent, null)
        }

        presenter.issueDownloaderListeners.remove(uuid)
    }
}
