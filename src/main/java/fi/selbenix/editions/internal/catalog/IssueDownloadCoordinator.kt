package fi.selbenix.editions.internal.catalog

import java.util.UUID

/**
 * Keeps the edition downloads in flight, one per edition, and hands each one's events to every
 * listener that joined it. Use it on the main thread.
 */
class IssueDownloadCoordinator {
    interface DownloadProgressListener {
        fun editionWillStartDownload(editionId: UUID)

        fun editionDownloadProgress(
            editionId: UUID,
            progress: Float,
            bytesDownloaded: Long,
            bytesExpectedToWrite: Long,
            isOpeningSoon: Boolean,
        )

        fun editionDidDownload(editionId: UUID)

        fun editionDidFailDownload(editionId: UUID, error: Throwable?)

        fun editionDownloadCanceled(editionId: UUID)
    }

    private class Operation(var isOpeningSoon: Boolean) {
        val listeners = mutableListOf<DownloadProgressListener>()
        var cancel: () -> Unit = { }
    }

    private val operations = mutableMapOf<UUID, Operation>()

    /**
     * Adds [listener] to the edition's download, starting one when none is in flight; answers
     * whether one was. A new listener hears editionWillStartDownload.
     */
    fun join(editionId: UUID, listener: DownloadProgressListener?, isOpeningSoon: Boolean): Boolean {
        val existing = operations[editionId]
        val operation = existing ?: Operation(isOpeningSoon).also { operations[editionId] = it }
        operation.isOpeningSoon = operation.isOpeningSoon || isOpeningSoon
        listener?.let {
            operation.listeners.add(it)
            it.editionWillStartDownload(editionId)
        }
        return existing != null
    }

    /**
     * What [cancel] runs for the edition's download from now on.
     */
    fun setCancel(editionId: UUID, cancel: () -> Unit) {
        operations[editionId]?.cancel = cancel
    }

    fun progress(editionId: UUID, progress: Float, bytesDownloaded: Long, bytesExpectedToWrite: Long) {
        val operation = operations[editionId] ?: return
        operation.listeners.toList().forEach {
            it.editionDownloadProgress(editionId, progress, bytesDownloaded, bytesExpectedToWrite, operation.isOpeningSoon)
        }
    }

    /**
     * Ends the edition's download: it downloaded when [error] is null, else it failed.
     */
    fun finish(editionId: UUID, error: Throwable?) {
        val operation = operations.remove(editionId) ?: return
        operation.listeners.forEach {
            if (error == null) it.editionDidDownload(editionId) else it.editionDidFailDownload(editionId, error)
        }
    }

    /**
     * Stops the edition's download; answers false when none was in flight.
     */
    fun cancel(editionId: UUID): Boolean {
        val operation = operations.remove(editionId) ?: return false
        operation.cancel()
        operation.listeners.forEach { it.editionDownloadCanceled(editionId) }
        return true
    }
}
