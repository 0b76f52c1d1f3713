package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.interfaces.RunnableQueue
import java.io.File
import java.util.concurrent.Executor

/**
 * Gets one file a manifest lists to [path] through the download [downloadFactory] makes, and checks
 * it against [sha256]: a file that doesn't match is deleted and fails the download. An unfinished
 * earlier attempt kept at [tempPath] is moved to [path] first, so that the download resumes it, and
 * what a failed download leaves at [path] is moved back there.
 */
class ManifestFileDownload(
    override val path: String,
    private val tempPath: String,
    private val sha256: String,
    private val downloadFactory: DownloadFactory,
    private val fileSystemExecutor: Executor,
    private val callbackQueue: RunnableQueue,
) : IFileDownload {
    fun interface DownloadFactory {
        fun create(): IFileDownload?
    }

    override fun start(completion: IFileDownload.Completion) {
        val file = File(path)
        val tempFile = File(tempPath)
        val prepared = IFileDownload.Completion { success ->
            val download = if (success) downloadFactory.create() else null
            if (download == null) {
                completion.onComplete(false)
            } else {
                download.start { downloaded ->
                    runFileTask(fileSystemExecutor, callbackQueue, completion) {
                        if (!downloaded) {
                            if (file.exists()) moveFile(file, tempFile)
                            false
                        } else {
                            (file.sha256() == sha256).also { if (!it) file.delete() }
                        }
                    }
                }
            }
        }
        runFileTask(fileSystemExecutor, callbackQueue, prepared) {
            if (tempFile.exists()) moveFile(tempFile, file) else file.delete()
            true
        }
    }
}
