/*
 * Bridges one edition's download events from the coordinator, which identifies editions by UUID,
 * to a public listener that works with the Edition object held here. The success, failure and
 * cancel events each remove that id from the presenter's downloadOperations map, while the start
 * and progress events leave it in place. On success the presenter's on-disk edition list is
 * refreshed first, and the public listener is told only inside the refresh callback.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import java.util.UUID

class DownloadOperationListener(
    private val downloadProgressListener: DownloadProgressListener,
    private val edition: Edition,
    private val presenter: EditionPresenterImpl,
) : IssueDownloadCoordinator.DownloadProgressListener {
    override fun editionDidDownload(editionId: UUID) {
        Log.debug { editionDidDownloadMessage(editionId) }
        presenter.downloadOperations.remove(editionId)
        // The listener is notified from the refresh callback, so it hears of the download only
        // after the on-disk list has been refreshed.
        presenter.onDiskEditionsProvider.refresh {
            downloadProgressListener.editionDidDownload(edition)
        }
    }

    override fun editionDidFailDownload(
        editionId: UUID,
        error: Throwable?,
    ) {
        Log.debug { editionDidFailDownloadMessage(editionId, error) }
        presenter.downloadOperations.remove(editionId)
        // The error may be null and is passed through unchanged.
        downloadProgressListener.editionDidFailDownload(edition, error)
    }

    override fun editionDownloadCanceled(editionId: UUID) {
        Log.debug { editionDownloadCanceledMessage(editionId) }
        presenter.downloadOperations.remove(editionId)
        downloadProgressListener.editionDownloadCanceled(edition)
    }

    override fun editionDownloadProgress(
        editionId: UUID,
        progress: Float,
        bytesDownloaded: Long,
        bytesExpectedToWrite: Long,
        isOpeningSoon: Boolean,
    ) {
        Log.verbose {
            "edition id: $editionId, progress: $progress, downloaded bytes: $bytesDownloaded, " +
                "expected total bytes: $bytesExpectedToWrite, is being prepared for presentation: $isOpeningSoon"
        }

        // The coordinator's progress is forwarded as totalProgress; editionId is only logged,
        // because the event always refers to the edition this listener was built for.
        downloadProgressListener.editionDownloadProgress(
            edition = edition,
            totalProgress = progress,
            isOpeningSoon = isOpeningSoon,
            downloadedBytes = bytesDownloaded,
            totalBytes = bytesExpectedToWrite,
        )
    }

    override fun editionWillStartDownload(editionId: UUID) {
        Log.debug { editionWillStartDownloadMessage(editionId) }
        downloadProgressListener.editionWillStartDownload(edition)
    }
}

/**
 * These file-private helpers only format the debug log lines.
 */
private fun editionDidDownloadMessage(editionId: UUID): String {
    return "edition id: $editionId"
}

private fun editionDidFailDownloadMessage(editionId: UUID, error: Throwable?): String {
    return "edition id: $editionId, exception: $error"
}

private fun editionDownloadCanceledMessage(editionId: UUID): String {
    return "edition id: $editionId"
}

private fun editionWillStartDownloadMessage(editionId: UUID): String {
    return "edition id: $editionId"
}
