/*
 * Builds file downloads that go through the app data queue. A URL that doesn't parse gives no
 * download. Otherwise start makes a to-file download, attaches a listener and queues it. The
 * outcome is posted back through the callback queue.
 */
package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.MalformedURLException
import java.net.URL

/**
 * Downloads URLs to files through [networking]; a file already at the path is resumed with a range
 * request. Any answer but a 2xx fails the download. Completions go through [callbackQueue].
 */
class FileDownloadFactory(private val networking: AppdataNetworking, private val callbackQueue: RunnableQueue) : IFileDownloadFactory {
    /**
     * Returns null after logging a malformed URL, so callers must handle a missing download.
     */
    override fun getFileDownload(url: String, path: String, fallbackOnPartialFolder: Boolean): IFileDownload? {
        val fileUrl = try {
            URL(url)
        } catch (e: MalformedURLException) {
            Log.warn(e)
            return null
        }
        return object : IFileDownload {
            override val path = path

            override fun start(completion: IFileDownload.Completion) {
                // A new URLDownload is made on each start call.
                val download = networking.urlDownloadFactory.downloadToFile(fileUrl, File(path))
                download.listener = object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                        // Success from the transport still fails on a non-2xx status: 404 or 304
                        // gives false.
                        val downloaded = success && download.httpStatusCode in 200..299
                        // Without the fallback, a failed file is deleted so the next try starts
                        // fresh. With it, the partial data stays for a resumed request.
                        if (!downloaded && !fallbackOnPartialFolder) {
                            File(path).delete()
                        }
                        // The completion goes through the callback queue instead of running inside
                        // the listener.
                        callbackQueue.postDelayed(0) { completion.onComplete(downloaded) }
                    }
                }
                networking.queueDownload(download)
            }
        }
    }
}
