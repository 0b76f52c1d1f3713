/*
 * Tracks edition downloads in a StateFlow map keyed by edition id. An entry is added when a
 * download starts and replaced on each progress report from the presenter's listener. The entry
 * leaves the map on success, on failure, on a cancel reported by the listener, or on cancel.
 * Success then emits on downloadedFlow and runs the caller's callback, while failure emits on
 * errorFlow. isDownloading reads the same map, so it guards against duplicate starts and drives
 * the tap handler's cancel-or-open choice.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Starts and cancels edition downloads on the main thread and publishes them: the downloads in
 * progress, each finished download and each failure.
 */
class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager,
) {
    /**
     * error is null when the presenter reports a failure without a cause.
     */
    data class DownloadError(val edition: Edition, val error: Throwable?)

    /**
     * Each change assigns a whole new map, so collectors receive complete snapshots rather than a
     * map changing under them.
     */
    private val mutableActiveDownloads = MutableStateFlow<Map<UUID, EditionDownloadInformation>>(emptyMap())
    val activeDownloadsFlow: StateFlow<Map<UUID, EditionDownloadInformation>> = mutableActiveDownloads.asStateFlow()
    val activeDownloads: Map<UUID, EditionDownloadInformation>
        get() = mutableActiveDownloads.value

    /**
     * With DROP_OLDEST, tryEmit always succeeds. Beyond eight unread failures the oldest is
     * discarded, and with no collector the failure is not kept at all.
     */
    private val mutableErrorFlow = MutableSharedFlow<DownloadError>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val errorFlow: SharedFlow<DownloadError> = mutableErrorFlow.asSharedFlow()

    private val mutableDownloadedFlow = MutableSharedFlow<Edition>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val downloadedFlow: SharedFlow<Edition> = mutableDownloadedFlow.asSharedFlow()

    fun isDownloading(edition: Edition): Boolean = activeDownloads.containsKey(edition.id)

    /**
     * A second call for an edition in progress does nothing. onDownloaded runs after a successful
     * download.
     */
    fun download(edition: Edition, isOpening: Boolean = false, onDownloaded: (Edition) -> Unit = {}) {
        if (isDownloading(edition)) return
        // The entry is added before the presenter is asked, so a tap or a second call arriving in
        // between already sees the edition as downloading.
        update(edition, 0f, isOpening)
        editionPresenter.downloadEdition(edition, object : DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) {
                update(edition, 0f, isOpening)
            }

            override fun editionDownloadProgress(edition: Edition, totalProgress: Float, isOpeningSoon: Boolean, downloadedBytes: Long, totalBytes: Long) {
                // Progress arriving after a cancel is ignored, so a late report cannot put a
                // cancelled edition back. isOpening stays true once either the caller or the
                // presenter has set it.
                if (isDownloading(edition)) update(edition, totalProgress, isOpening || isOpeningSoon)
            }

            override fun editionDidDownload(edition: Edition) {
                remove(edition)
                mutableDownloadedFlow.tryEmit(edition)
                // Runs after the entry is removed, so code it starts, such as opening the edition,
                // no longer sees it as downloading.
                onDownloaded(edition)
            }

            override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
                remove(edition)
                mutableErrorFlow.tryEmit(DownloadError(edition, error))
            }

            override fun editionDownloadCanceled(edition: Edition) {
                remove(edition)
            }
        })
    }

    fun cancel(edition: Edition) {
        downloadedEditionsManager.cancelDownload(edition.id)
        // Removed here as well as in editionDownloadCanceled, so the map changes at once whether
        // or not the manager calls back.
        remove(edition)
    }

    private fun update(edition: Edition, progress: Float, isOpening: Boolean) {
        // For example, update(e, 0.5f, false) on an empty map gives one entry e.id → (e, 0.5,
        // false, callback). That callback calls cancel(e), so anyone holding the information can
        // stop the download.
        mutableActiveDownloads.value = activeDownloads + (edition.id to EditionDownloadInformation(edition, progress, isOpening) { cancel(edition) })
    }

    private fun remove(edition: Edition) {
        mutableActiveDownloads.value = activeDownloads - edition.id
    }
}
