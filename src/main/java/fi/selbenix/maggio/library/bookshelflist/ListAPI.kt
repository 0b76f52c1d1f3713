/*
 * Builds the list server's URLs and headers. GET requests are handed out as UrlDownloadRequest
 * values for others to run, while POST and DELETE are sent here, blocking the calling thread, over
 * HttpURLConnection.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlDownloadRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json

/**
 * The bookshelf list server: `<baseUrl>/lists/<list id>/items` lists a user's items (GET), takes
 * a new one (POST `{"id": ...}`) and `.../items/<item id>` removes one (DELETE). Every request
 * carries the user's JWT, read from [jwtProvider] when it is made.
 */
class ListAPI(
    private val baseUrl: String,
    private val json: Json,
    private val jwtProvider: () -> String?,
) {
    /**
     * The provider is asked on every read, so the answer follows sign-in changes.
     */
    val hasCredentials: Boolean
        get() = jwtProvider() != null

    /**
     * A trailing slash on the base URL is trimmed, and the list id is URL-encoded. For example,
     * base "base/" with id "a/b" gives "base/lists/a%2Fb/items".
     */
    private fun itemsUrl(listId: String) =
        "${baseUrl.trimEnd('/')}/lists/${URLEncoder.encode(listId, "UTF-8")}/items"

    /**
     * Without a JWT the request goes out with no Authorization header.
     */
    private fun headers(): Map<String, String> =
        jwtProvider()?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()

    fun itemsRequest(listId: String) = UrlDownloadRequest(URL(itemsUrl(listId)), headers())

    fun addItem(listId: String, itemId: String, parser: ListAPIParser) {
        send("POST", itemsUrl(listId), parser.encodeItem(itemId))
    }

    fun removeItem(listId: String, itemId: String) {
        send("DELETE", "${itemsUrl(listId)}/${URLEncoder.encode(itemId, "UTF-8")}", null)
    }

    /**
     * Blocks until the response arrives and throws IOException for any status outside 200 to 299.
     * The connection is disconnected whatever happens.
     */
    private fun send(method: String, url: String, body: String?) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            headers().forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written as UTF-8 bytes with a JSON content type.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw IOException("$method $url answered $status")
        } finally {
            connection.disconnect()
        }
    }
}
