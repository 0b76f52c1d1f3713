/*
 * Cancels downloads and deletes downloaded editions: a deletion first stops any running download,
 * then finds the edition's folder through the on-disk provider, drops the ads container inside it
 * and deletes the folder on the file-system executor. The completion is always posted to the
 * main-thread executor, whether the folder was missing or the delete ran.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Deletes an edition's folder (DataStorage.issuesCacheDir/<id>) and the ads kept with it (the
 * folder's "ads" container), after stopping its download if one runs.
 */
class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : DownloadedEditionsManager {
    override fun cancelDownload(editionId: UUID) {
        issueDownloaderProvider.get()?.cancelDownload(editionId)
    }

    override fun deleteEdition(editionId: UUID, completion: (Boolean) -> Unit) {
        cancelDownload(editionId)
        // Only DownloadedEditionsProviderImpl can locate folders; any other provider gives null,
        // which is answered as not deleted.
        val directory = (downloadedEditionsProvider as? DownloadedEditionsProviderImpl)?.editionDirectory(editionId)
        if (directory == null) {
            mainThreadExecutor.execute { completion(false) }
            return
        }
        adManagerProvider.get()?.deleteContainer(File(directory, "ads"))
        ExecutorPool.fsExecutor.execute {
            // deleteRecursively answers false when any part of the tree could not be removed.
            val isDeleted = directory.deleteRecursively()
            mainThreadExecutor.execute { completion(isDeleted) }
        }
    }
}
