/*
 * Wraps queued URL requests as RxJava Singles. Each subscription queues the request anew, and its
 * result becomes the Single's success or its error; tryOnError drops the error when the subscriber
 * has already disposed.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import io.reactivex.Single

/**
 * Makes singles that run requests on a download queue.
 */
class UrlSingleFactory private constructor(private val queue: IUrlDownloadQueue) {
    fun single(request: UrlDownloadRequest): Single<UrlDownloadResponse> = Single.create { emitter ->
        request.queue(queue) { result -> result.fold(emitter::onSuccess, emitter::tryOnError) }
    }

    companion object {
        fun make(queue: IUrlDownloadQueue) = UrlSingleFactory(queue)
    }
}
