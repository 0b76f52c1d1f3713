package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry
import java.io.File
import java.util.concurrent.Executor

/**
 * Downloads through [factory] only when no file with the same hash is on disk already, at the path
 * asked for or where a manifest in [registry] put it; such a file is copied to the path instead.
 */
class DiskCheckingFileDownloadFactory(
    private val factory: IManifestFileDownloadFactory,
    private val registry: ManifestRegistry,
    private val fileSystemExecutor: Executor,
    private val callbackQueue: RunnableQueue,
) : IManifestFileDownloadFactory {
    override fun getFileDownload(url: String, name: String, sha256: String, path: String, fallbackOnPartialFolder: Boolean): IFileDownload =
        object : IFileDownload {
            override val path = path

            override fun start(completion: IFileDownload.Completion) {
                val checked = IFileDownload.Completion { found ->
                    if (found) {
                        completion.onComplete(true)
                    } else {
                        factory.getFileDownload(url, name, sha256, path, fallbackOnPartialFolder).start(completion)
                    }
                }
                runFileTask(fileSystemExecutor, callbackQueue, checked) {
                    val file = File(path)
                    val onDisk = (listOf(path) + registry.filePaths(sha256)).map(::File)
                        .firstOrNull { it.isFile && it.sha256() == sha256 }
                    if (onDisk != null && onDisk != file) {
                        onDisk.copyTo(file, overwrite = true)
                    }
                    onDisk != null
                }
            }
        }
}
