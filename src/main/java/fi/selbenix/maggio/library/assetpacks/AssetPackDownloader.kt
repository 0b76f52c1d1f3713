package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Downloads the asset pack's manifest and files with [fetch] into the folder "assetpack" of the
 * app's files directory, and hands the pack to [assetPackSource]. A pack downloaded before is
 * handed over at once. Fetch skips files it already has by hash, so an unchanged pack costs only
 * its manifest.
 */
class AssetPackDownloader(
    context: Context,
    private val fetch: Fetch,
    private val assetPackSource: AssetPackSource,
) {
    private val assetsDir = File(context.filesDir, "assetpack")
    private val manifestFile = File(context.filesDir, "assetpack-manifest.json")

    init {
        if (manifestFile.isFile && assetsDir.isDirectory) {
            assetPackSource.update(AssetPack(assetsDir.absolutePath))
        }
    }

    /**
     * Returns whether every file of the manifest at [manifestUrl] is in place. Call on the main
     * thread, where Fetch answers.
     */
    suspend fun download(manifestUrl: String): Boolean {
        val success = suspendCancellableCoroutine { continuation ->
            val download = fetch.startDownloadingManifest(manifestUrl, manifestFile.absolutePath, assetsDir.absolutePath,
                object : Download.DownloadDelegate {
                    override fun onProgress(completedFiles: Int, totalFiles: Int) = Unit

                    override fun onComplete(success: Boolean) {
                        if (continuation.isActive) continuation.resume(success)
                    }
                })
            if (download == null) {
                continuation.resume(false)
            } else {
                continuation.invokeOnCancellation { download.cancel() }
            }
        }
        if (success) {
            assetPackSource.update(AssetPack(assetsDir.absolutePath))
        }
        return success
    }
}
