/*
 * Turns queued URL downloads into suspending calls: both public methods lead to one helper that
 * queues the request and suspends until its result arrives. Memory downloads differ only in having
 * their destination cleared first.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlAsyncFactory(private val queue: IUrlDownloadQueue) : UrlAsyncFactoryInterface {
    override suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse = make(request.copy(destinationFile = null))

    override suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse = make(request)

    /**
     * A result that arrives after the coroutine stopped being active is dropped rather than
     * resumed.
     */
    private suspend fun make(request: UrlDownloadRequest): UrlDownloadResponse = suspendCancellableCoroutine { continuation ->
        request.queue(queue) { result -> if (continuation.isActive) continuation.resumeWith(result) }
    }
}
