package fi.selbenix.common.rx

/**
 * A response: its body (empty when it went to a file), status code and headers.
 */
class UrlDownloadResponse(
    val bytes: ByteArray,
    val statusCode: Int,
    private val headers: Map<String, List<String>>,
) {
    fun responseHeader(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
