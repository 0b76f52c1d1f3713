/*
 * Runs each edition download as a coroutine on the main scope. start asks the coordinator whether
 * the edition is already in flight; if not, it fetches the download info, and startFiles hands the
 * manifest to Fetch, which writes into a staging folder. On success, onComplete moves that folder
 * into the edition cache, drops Fetch's hashed copies and refreshes the on-disk editions before
 * finish runs. The coordinator and openCallbacks are the shared state, and each edition's cancel
 * action is replaced as the download moves from info to files.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.richiefetch.manifest.Manifest
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException

/**
 * Downloads editions: asks [downloadInfoProvider] for the edition's file manifest, fetches the
 * files into a folder of DataStorage.issuesDownloadDir and, once all are in, moves it to the
 * edition's folder in DataStorage.issuesCacheDir. One download runs per edition; a second request
 * for it joins the first, after [blockInFlightActionCallback] (edition id, whether it opens the
 * edition) has heard of it. [delayOnProgressCallback] hears each progress (0 to 1) before the
 * listeners do. Opening an edition answers the reader's Intent ([ACTION_OPEN_EDITION] for the app's
 * package, with [EXTRA_EDITION_ID] and [EXTRA_EDITION_DIRECTORY]), downloading it first if needed.
 * Use it on the main thread.
 */
class IssueDownloader(
    private val context: Context,
    private val storageLocation: StorageOption,
    private val config: IssueDownloaderConfigProvider,
    private val eventListener: IssueDownloaderEventListener,
    private val blockInFlightActionCallback: (editionId: UUID, isOpening: Boolean) -> Unit,
    private val delayOnProgressCallback: (progress: Float) -> Unit,
    private val editionsProvider: OnDiskEditionsProvider,
    private val downloadInfoProvider: DownloadInfoProvider,
    private val analyticsEventWriter: AnalyticsEventWriter,
) {
    /**
     * onIssueReady comes first and only when the edition folder exists; onDownloadProcessFinished
     * follows once per request, with cancelled true only when cancelDownload ended it.
     */
    interface DownloadCallbacks {
        fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, throwable: Throwable?)

        fun onIssueReady(uuid: UUID, intent: Intent?)
    }

    private val coordinator = IssueDownloadCoordinator()
    /**
     * openIssue callers still waiting on a download, per edition; finish or cancelDownload removes
     * the whole list, so each is called back once.
     */
    private val openCallbacks = mutableMapOf<UUID, MutableList<DownloadCallbacks>>()
    /**
     * Null when the chosen storage has no editions folder, such as EXTERNAL with no SD card;
     * startFiles then fails the download.
     */
    private val fetchDir: File? = DataStorage.fetchDir(context, storageLocation)
    private val fetch: Fetch? by lazy {
        fetchDir?.let { Fetch(it, File(it, "temp"), downloadInfoProvider.appdataNetworking) }
    }

    fun downloadIssue(edition: Edition, listener: IssueDownloadCoordinator.DownloadProgressListener) {
        start(edition.id, listener, isOpening = false)
    }

    fun openIssue(edition: Edition, callbacks: DownloadCallbacks) {
        // An edition already on disk opens at once: both callbacks fire, and no download or
        // analytics event happens.
        val directory = editionsProvider.editionDirectory(edition.id)
        if (directory != null) {
            callbacks.onIssueReady(edition.id, readerIntent(edition.id, directory))
            callbacks.onDownloadProcessFinished(edition.id, false, null)
            return
        }
        // Queued before start so finish reaches these callbacks whether this call starts the
        // download or joins one already running.
        openCallbacks.getOrPut(edition.id) { mutableListOf() }.add(callbacks)
        start(edition.id, null, isOpening = true)
    }

    fun cancelDownload(editionId: UUID) {
        // Open callbacks hear cancelled=true only when the coordinator had a download to cancel;
        // downloadIssue listeners are left to the coordinator.
        if (coordinator.cancel(editionId)) {
            openCallbacks.remove(editionId)?.forEach { it.onDownloadProcessFinished(editionId, true, null) }
        }
    }

    private fun start(editionId: UUID, listener: IssueDownloadCoordinator.DownloadProgressListener?, isOpening: Boolean) {
        // A download already running for this edition absorbs the request: the callback hears of
        // it, and no second job or started event follows.
        if (coordinator.join(editionId, listener, isOpening)) {
            blockInFlightActionCallback(editionId, isOpening)
            return
        }
        writeEvent("edition_download_started", editionId)
        val job = launchWithOuterScope(Scopes.main) {
            val info = try {
                downloadInfoProvider.downloadInfo(editionId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                finish(editionId, e, null)
                return@launchWithOuterScope
            }
            startFiles(editionId, info)
        }
        // Until the info arrives, cancelling cancels this job; startFiles later replaces the
        // action with one that stops the file download.
        coordinator.setCancel(editionId) { job.cancel() }
    }

    private fun startFiles(editionId: UUID, info: DownloadInfoProvider.DownloadInfo) {
        val fetch = fetch
        val staging = DataStorage.issuesDownloadDir(context, storageLocation)?.let { File(it, editionId.toString()) }
        val manifestFile = fetchDir?.let { File(it, "manifests/$editionId.json") }
        if (fetch == null || staging == null || manifestFile == null) {
            finish(editionId, IllegalStateException("No storage for editions"), null)
            return
        }
        // Clears files left by an earlier attempt, so the finished folder holds only this
        // manifest's files.
        staging.deleteRecursively()
        val download = fetch.startDownloadingManifest(info.manifestUrl.toString(), manifestFile.path, staging.path, object : Download.DownloadDelegate {
            override fun onProgress(completedFiles: Int, totalFiles: Int) {
                // A fraction of files, not bytes: 3 of 12 files gives 0.25; with totalFiles 0 the
                // float division gives NaN rather than throwing.
                val progress = completedFiles.toFloat() / totalFiles
                delayOnProgressCallback(progress)
                coordinator.progress(editionId, progress, Helpers.getFolderSize(staging), info.totalBytes)
            }

            override fun onComplete(success: Boolean) {
                if (!success) {
                    staging.deleteRecursively()
                    finish(editionId, Exception("Download of edition $editionId failed"), null)
                    return
                }
                val directory = DataStorage.issuesCacheDir(context, storageLocation)?.let { File(it, editionId.toString()) }
                if (directory == null) {
                    finish(editionId, IllegalStateException("No storage for editions"), null)
                    return
                }
                // The old edition folder is removed and its parent created, so the staging folder
                // can be renamed into its place.
                directory.deleteRecursively()
                directory.parentFile?.mkdirs()
                staging.renameTo(directory)
                removeStoredCopies(manifestFile)
                // finish, and with it onIssueReady, runs only after the on-disk editions provider
                // has refreshed.
                editionsProvider.refresh { finish(editionId, null, directory) }
            }
        })
        if (download == null) {
            finish(editionId, Exception("Download of edition $editionId could not start"), null)
            return
        }
        // From here on, cancelling stops Fetch and deletes the partial staging folder.
        coordinator.setCancel(editionId) {
            download.cancel()
            staging.deleteRecursively()
        }
    }

    /**
     * The edition folder holds the files, so Fetch's own copies (by hash) of them go.
     */
    private fun removeStoredCopies(manifestFile: File) {
        try {
            JsonSerialization.default.decodeFromString(Manifest.serializer(), manifestFile.readText()).files.forEach {
                File(fetchDir, "DownloadedFiles/${it.sha256}").delete()
            }
        } catch (e: Exception) {
            Log.warn(e)
        }
    }

    private fun finish(editionId: UUID, error: Throwable?, directory: File?) {
        // One event per finished download: edition_downloaded when error is null, else
        // edition_download_failed.
        writeEvent(if (error == null) "edition_downloaded" else "edition_download_failed", editionId)
        coordinator.finish(editionId, error)
        // Each waiting opener gets the reader Intent only on success, then the finished call with
        // cancelled false and the error, if any.
        openCallbacks.remove(editionId)?.forEach { callbacks ->
            directory?.let { callbacks.onIssueReady(editionId, readerIntent(editionId, it)) }
            callbacks.onDownloadProcessFinished(editionId, false, error)
        }
    }

    private fun readerIntent(editionId: UUID, directory: File): Intent =
        Intent(ACTION_OPEN_EDITION)
            .setPackage(context.packageName)
            .putExtra(EXTRA_EDITION_ID, editionId.toString())
            .putExtra(EXTRA_EDITION_DIRECTORY, directory.absolutePath)

    private fun writeEvent(name: String, editionId: UUID) {
        analyticsEventWriter.write(Event(name, mutableMapOf("edition_id" to editionId.toString())))
    }

    companion object {
        const val ACTION_OPEN_EDITION = "fi.selbenix.editions.OPEN_EDITION"
        const val EXTRA_EDITION_ID = "EditionId"
        const val EXTRA_EDITION_DIRECTORY = "EditionDirectory"
    }
}
