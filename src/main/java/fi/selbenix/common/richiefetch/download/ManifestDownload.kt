/*
 * Turns a finished file download into a parsed manifest. The download's completion hops to the
 * file-system executor, which reads, moves and rewrites the manifest, and then to the callback
 * queue, where the cancel flag is checked last.
 */
package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.manifest.Manifest
import kotlinx.serialization.decodeFromString
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Downloads a manifest from [url] through [fileDownload], reads it, with its files' URLs resolved
 * against [url], and moves it to [path]. The completion runs on [callbackQueue], unless canceled
 * first.
 */
class ManifestDownload(
    private val fileDownload: IFileDownload,
    private val url: String,
    private val path: String,
    private val fileSystemExecutor: Executor,
    private val callbackQueue: RunnableQueue,
) {
    /**
     * Set by cancel and read only inside the posted callback, so it suppresses the completion but
     * stops neither the download nor the read.
     */
    private var canceled = false

    fun start(completion: ManifestProvider.Completion) {
        fileDownload.start { success ->
            fileSystemExecutor.execute {
                val manifest = if (success) read() else null
                callbackQueue.postDelayed(0) {
                    if (!canceled) completion.onComplete(manifest, manifest != null)
                }
            }
        }
    }

    fun cancel() {
        canceled = true
    }

    private fun read(): Manifest? = try {
        val downloaded = File(fileDownload.path)
        val manifest = JsonSerialization.default.decodeFromString<Manifest>(downloaded.readText())
        moveFile(downloaded, File(path))
        Manifest(manifest.files.map { it.copy(url = URL(URL(url), it.url).toString()) })
    } catch (e: Exception) {
        Log.warn(e)
        null
    }
}
