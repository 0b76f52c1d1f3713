/*
 * Wraps another file download factory. Each download first fetches into a store file named by the
 * hash. Only after that succeeds is the file copied to the requested path on the file-system
 * executor, and the result comes back on the callback queue.
 */
package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.interfaces.RunnableQueue
import java.io.File
import java.util.concurrent.Executor

/**
 * Keeps one copy of each file in [downloadedFilesPath], named by its hash: a file is got there
 * through [factory], then copied to the path asked for.
 */
class DeduplicationDownloader(
    private val factory: IManifestFileDownloadFactory,
    private val downloadedFilesPath: String,
    private val fileSystemExecutor: Executor,
    private val callbackQueue: RunnableQueue,
) : IManifestFileDownloadFactory {
    override fun getFileDownload(url: String, name: String, sha256: String, path: String, fallbackOnPartialFolder: Boolean): IFileDownload {
        val stored = File(downloadedFilesPath, sha256)
        // Requests with the same hash share one stored file: hash abc123 always goes to
        // downloadedFilesPath/abc123, whatever path was asked for.
        val download = factory.getFileDownload(url, name, sha256, stored.absolutePath, fallbackOnPartialFolder)
        return object : IFileDownload {
            override val path = path

            override fun start(completion: IFileDownload.Completion) {
                download.start { success ->
                    if (success) {
                        // An IOException during the copy reports false instead of throwing.
                        runFileTask(fileSystemExecutor, callbackQueue, completion) {
                            // Overwrite replaces any file already at the destination.
                            stored.copyTo(File(path), overwrite = true)
                            true
                        }
                    } else {
                        // A failed fetch skips the copy and leaves the destination as it was.
                        completion.onComplete(false)
                    }
                }
            }
        }
    }
}
