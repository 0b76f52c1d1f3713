package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UrlDownloadRequest
import java.net.URL
import java.net.URLEncoder

/**
 * The entitlements service. A request carries the user's token as a bearer token and the Play
 * purchase tokens as repeated "purchase_token" query parameters.
 */
class EntitlementsEndpoint private constructor(private val url: URL) {

    fun request(token: String?, purchaseTokens: List<String>): UrlDownloadRequest {
        val query = purchaseTokens.joinToString("&") { "purchase_token=" + URLEncoder.encode(it, "UTF-8") }
        val requestUrl = if (query.isEmpty()) {
            url
        } else {
            URL(url.toString() + (if (url.query == null) "?" else "&") + query)
        }
        val headers = token?.let { mapOf("Authorization" to "Bearer $it") }
        return UrlDownloadRequest(requestUrl, headers)
    }

    companion object {
        fun create(url: String, method: String?): EntitlementsEndpoint {
            // The download queue sends GET requests only.
            if (method != null && !method.equals("GET", ignoreCase = true)) {
                Log.warn("Entitlements method $method is not supported, using GET")
            }
            return EntitlementsEndpoint(URL(url))
        }
    }
}
