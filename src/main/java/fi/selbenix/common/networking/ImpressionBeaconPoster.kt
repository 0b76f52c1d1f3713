package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.net.URL

/**
 * Tells an ad server that an ad was seen, by requesting its impression beacon URL.
 */
fun interface ImpressionBeaconPoster {
    fun post(url: URL)

    companion object {
        fun makeURLDownloading(queue: IUrlDownloadQueue) = ImpressionBeaconPoster { url ->
            queue.queueDownload(queue.urlDownloadFactory.downloadToMemory(url))
        }
    }
}
