/*
 * Opening an edition runs as one suspend call, openEdition. It looks up the edition, starts
 * collectors on the download coordinator's flows in the given scope, and then either starts the
 * reader at once or shows the progress bar and asks for a download. Every ending that should close
 * the view goes through viewShouldClose: the reader started, a download error for this edition, or
 * a dismissed error alert. The found edition is kept so that cancelDownload can cancel it later.
 */
package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import android.content.Intent
import android.view.View
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Finds the edition an [EditionOpeningInfo] names, downloads it while the view shows the progress,
 * and starts the reader at the info's page; then the view should close.
 */
class EditionOpenerFragmentController(
    private val editionsStandalone: EditionsStandalone,
    private val context: Context,
    private val binding: MFragmentEditionOpenerBinding,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * With a one-slot buffer and DROP_OLDEST, tryEmit never suspends and can be called from
     * callbacks. There is no replay, so a close emitted while nobody collects viewShouldClose is
     * lost.
     */
    private val mutableViewShouldClose = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val viewShouldClose: SharedFlow<Unit> = mutableViewShouldClose.asSharedFlow()

    /**
     * Null until findEdition succeeds; only cancelDownload reads it.
     */
    private var edition: Edition? = null

    /**
     * False when the edition is not found or can't be opened; a failed download is reported by the
     * download coordinator and closes the view.
     */
    suspend fun openEdition(info: EditionOpeningInfo): Boolean {
        // When the edition is not found, the call returns before any collector is launched.
        val edition = findEdition(info) ?: return false
        this.edition = edition
        val coordinator = editionsStandalone.downloadCoordinator
        // These collectors live as long as coroutineScope, and each call to openEdition adds
        // another set of them.
        coordinator.activeDownloadsFlow
            .onEach { downloads ->
                val download = downloads[edition.id] ?: return@onEach
                // Progress is used as a fraction of the bar's max: with a progress of 0.25 and a
                // max of 100, the bar shows 25. Zero or less shows the indeterminate bar.
                binding.editionOpenerProgress.isIndeterminate = download.progress <= 0f
                binding.editionOpenerProgress.progress = (download.progress * binding.editionOpenerProgress.max).toInt()
            }
            .launchIn(coroutineScope)
        // The error flow carries errors for every edition; only an error whose id matches this
        // edition closes the view.
        coordinator.errorFlow
            .onEach { if (it.edition.id == edition.id) mutableViewShouldClose.tryEmit(Unit) }
            .launchIn(coroutineScope)
        // An edition already downloaded skips the progress bar and the download, and the result is
        // whether the reader could start.
        if (editionsStandalone.editions.downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            return startReader(edition, info.page)
        }
        binding.editionOpenerProgress.visibility = View.VISIBLE
        // A download already running (started elsewhere) is followed too.
        coordinator.downloadedFlow
            .filter { it.id == edition.id }
            .onEach { downloaded ->
                if (!startReader(downloaded, info.page)) {
                    // The alert's callback emits the close signal.
                    showEditionOpenErrorAlert(context, info) { mutableViewShouldClose.tryEmit(Unit) }
                }
            }
            .launchIn(coroutineScope)
        // Requested only after the collectors above are launched. True here means the download is
        // under way; the outcome arrives through viewShouldClose.
        coordinator.download(edition, isOpening = true)
        return true
    }

    fun cancelDownload() {
        // Does nothing before an edition is found, and also when the coordinator reports no
        // running download for it.
        val edition = edition ?: return
        if (editionsStandalone.downloadCoordinator.isDownloading(edition)) {
            editionsStandalone.downloadCoordinator.cancel(edition)
        }
    }

    private suspend fun startReader(edition: Edition, page: Int): Boolean {
        // Turns the presenter's callback into a suspend call; the callback's second argument is
        // ignored. A null intent makes startReader return false.
        val intent = suspendCancellableCoroutine<Intent?> { continuation ->
            editionsStandalone.editions.editionPresenter.editionIntent(edition) { intent, _ -> continuation.resume(intent) }
        } ?: return false
        intent.putExtra(EXTRA_PAGE, page)
        // The reader starts first; the issue-read tracking and the close signal come after it.
        context.startActivity(intent)
        Provider.async?.reviewPromptManager?.tracker?.onIssueRead()
        mutableViewShouldClose.tryEmit(Unit)
        return true
    }

    private suspend fun findEdition(info: EditionOpeningInfo): Edition? = suspendCancellableCoroutine { continuation ->
        val provider = editionsStandalone.editions.editionProvider
        when (info) {
            is EditionOpeningInfo.Id -> {
                // An id string that is not a valid UUID resumes with null instead of throwing, so
                // openEdition returns false.
                val id = runCatching { UUID.fromString(info.id) }.getOrNull()
                if (id == null) continuation.resume(null) else provider.edition(id) { continuation.resume(it) }
            }
            is EditionOpeningInfo.Title -> provider.editions(info.title, info.productTag, 1).next { continuation.resume(it.firstOrNull()) }
        }
    }

    companion object {
        /**
         * The page (counted from 1) the reader opens at.
         */
        const val EXTRA_PAGE = "Page"
    }
}
