package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse

interface UrlAsyncFactoryInterface {
    /**
     * The response with its body in memory; throws when no answer came.
     */
    suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse

    /**
     * The response, its body written to the request's destination file; throws when no answer
     * came.
     */
    suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse
}
