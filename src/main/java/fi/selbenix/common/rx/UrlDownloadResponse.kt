package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.firstHeaderValue

/**
 * A response: its body (empty when it went to a file), status code and headers.
 */
class UrlDownloadResponse(
    val bytes: ByteArray,
    val statusCode: Int,
    private val headers: Map<String, List<String>>,
) {
    fun responseHeader(name: String): String? = headers.firstHeaderValue(name)
}
