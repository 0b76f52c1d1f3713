package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/**
 * A GET of [url] with [headers]; the body goes to [destinationFile] when one is given.
 */
data class UrlDownloadRequest(
    val url: URL,
    val headers: Map<String, String>? = null,
    val destinationFile: File? = null,
) {
    /**
     * Queues the request on [queue] and calls [completion] on the main thread with the response,
     * or with the error when no answer came.
     */
    fun queue(queue: IUrlDownloadQueue, completion: (Result<UrlDownloadResponse>) -> Unit) {
        val download = destinationFile?.let { queue.urlDownloadFactory.downloadToFile(url, it) }
            ?: queue.urlDownloadFactory.downloadToMemory(url)
        headers?.forEach { (name, value) -> download.setRequestHeader(name, value) }
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                completion(
                    if (success) {
                        Result.success(UrlDownloadResponse(download.responseBytes ?: ByteArray(0), download.httpStatusCode, download.responseHeaders))
                    } else {
                        Result.failure(exception ?: Exception("Download of $url failed"))
                    }
                )
            }
        }
        queue.queueDownload(download)
    }
}
