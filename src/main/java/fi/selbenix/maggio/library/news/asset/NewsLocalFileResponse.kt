/*
 * Returns the WebView response at once, while the file's bytes are read on one executor and handed
 * over on another. Reads of the response stream block until that handover.
 */
package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** A WebView response for a local file, read on an executor while the WebView waits. */
object NewsLocalFileResponse {
    fun create(
        path: String,
        mimeType: String?,
        executor: ScheduledExecutorService,
        callbackExecutor: Executor,
    ): WebResourceResponse {
        val stream = BlockingFileInputStream()
        executor.execute {
            val bytes = try {
                File(path).readBytes()
            } catch (e: Exception) {
                Log.warn("Could not read $path: $e")
                // A failed read still fills the stream, as an empty body, so the WebView's reads
                // don't wait forever.
                ByteArray(0)
            }
            callbackExecutor.execute { stream.bytesAreInMemory(bytes) }
        }
        return WebResourceResponse(mimeType ?: "application/octet-stream", "utf-8", stream)
    }
}
