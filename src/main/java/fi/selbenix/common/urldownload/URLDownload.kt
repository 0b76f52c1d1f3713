package fi.selbenix.common.urldownload

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * One HTTP request, run by a download queue: the response body goes to memory, or to
 * [destinationFile], where a partial file is resumed with a range request while [canTryResume].
 * The listener hears of completion; success means an answer came, whatever its status code.
 */
class URLDownload(val url: URL, val destinationFile: File? = null) {
    enum class RequestMethod { GET, POST, PUT, DELETE }

    abstract class Listener {
        abstract fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?)
    }

    var requestMethod = RequestMethod.GET
    var contentType: String? = null
    var bytesToUpload: ByteArray? = null
    var listener: Listener? = null
    var canTryResume = true
    private val requestHeaders = mutableMapOf<String, String>()

    var httpStatusCode = 0
        private set
    var responseBytes: ByteArray? = null
        private set
    var responseHeaders: Map<String, List<String>> = emptyMap()
        private set

    val responseAsUTF8String: String?
        get() = responseBytes?.toString(Charsets.UTF_8)

    val etag: String?
        get() = responseHeader("ETag")

    fun setRequestHeader(name: String, value: String) {
        requestHeaders[name] = value
    }

    fun responseHeader(name: String): String? = responseHeaders.firstHeaderValue(name)

    /**
     * Runs the request on the calling thread.
     */
    fun execute(connect: (URL) -> HttpURLConnection) {
        val connection = connect(url)
        try {
            connection.requestMethod = requestMethod.name
            requestHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            contentType?.let { connection.setRequestProperty("Content-Type", it) }
            val resumeFrom = destinationFile?.takeIf { canTryResume && it.exists() }?.length() ?: 0L
            if (resumeFrom > 0) {
                connection.setRequestProperty("Range", "bytes=$resumeFrom-")
            }
            bytesToUpload?.let { bytes ->
                connection.doOutput = true
                connection.outputStream.use { it.write(bytes) }
            }
            httpStatusCode = connection.responseCode
            responseHeaders = connection.headerFields.filterKeys { it != null }
            val body = if (httpStatusCode >= 400) connection.errorStream else connection.inputStream
            if (destinationFile != null && httpStatusCode in 200..299) {
                destinationFile.parentFile?.mkdirs()
                FileOutputStream(destinationFile, httpStatusCode == 206 && resumeFrom > 0).use { out ->
                    body?.use { it.copyTo(out) }
                }
            } else {
                responseBytes = body?.use { it.readBytes() }
            }
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * The first value of the header [name] in these response headers, whatever its case.
 */
fun Map<String, List<String>>.firstHeaderValue(name: String): String? =
    entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
