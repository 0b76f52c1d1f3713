/*
 * Walks a manifest's file list recursively. Each next file starts only from the previous file's
 * completion, so downloads run strictly in order. The delegate hears progress after each success,
 * and completion once at the end or at the first failure.
 */
package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.richiefetch.manifest.Manifest
import java.io.File

/**
 * Downloads the files of a manifest into [destinationFolder] through [factory], one at a time; the
 * first failure ends it. Nothing is heard after [cancel].
 */
class DownloadSession(
    private val factory: IManifestFileDownloadFactory,
    private val destinationFolder: String,
    private val fallbackOnPartialFolder: Boolean,
) {
    private var canceled = false

    fun start(manifest: Manifest, delegate: Download.DownloadDelegate) {
        downloadFile(manifest.files, 0, delegate)
    }

    fun cancel() {
        canceled = true
    }

    private fun downloadFile(files: List<Manifest.Entry>, index: Int, delegate: Download.DownloadDelegate) {
        // Reaching the end succeeds; an empty manifest completes at once with true.
        if (index == files.size) {
            delegate.onComplete(true)
            return
        }
        val entry = files[index]
        // Each entry is saved under its name in the destination folder.
        val path = File(destinationFolder, entry.name).absolutePath
        factory.getFileDownload(entry.url, entry.name, entry.sha256, path, fallbackOnPartialFolder).start { success ->
            if (canceled) return@start
            if (success) {
                // Counts start at one: after the first of three files it reports 1 of 3.
                delegate.onProgress(index + 1, files.size)
                downloadFile(files, index + 1, delegate)
            } else {
                delegate.onComplete(false)
            }
        }
    }
}
