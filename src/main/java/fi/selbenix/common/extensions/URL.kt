package fi.selbenix.common.extensions

import android.net.Uri

import fi.selbenix.common.Log

import java.net.URI
import java.net.URL

/**
 * Breaks a `java.net.URL`'s query portion into a List of [QueryKeyValuePair]s.
 */
fun URL.queryParams(): List<QueryKeyValuePair> {
    // A URL without a query yields an empty list, the same result as a blank query.
    val queryString = query ?: return emptyList()
    val result = mutableListOf<QueryKeyValuePair>()
    if (queryString.isBlank()) {
        return result
    }
    val singleKeyVals = queryString.split("&")
    for (singleKeyVal in singleKeyVals) {
        // Values are not decoded. "a" gives a null value, "a=" gives an empty value, and "a=b=c"
        // splits into three parts and is skipped.
        val parts = singleKeyVal.split("=")
        if (parts.size > 2) {
            Log.warn("Unsupported component size: ${parts.size} ($singleKeyVal)")
            continue
        }
        result.add(QueryKeyValuePair(parts[0], if (parts.size == 2) parts[1] else null))
    }
    return result
}

/**
 * Converts a `java.net.URL` to an Android `Uri`.
 */
fun URL.toAndroidUri(): Uri =
    Uri.parse(toString())

/**
 * Removes the URL's query string and returns the resulting value as a String.
 */
fun URL.toStringWithoutQuery(): String {
    val uri = toURI()
    // Passing null as the query drops it while keeping the fragment. A port of -1 stays absent.
    return URI(uri.scheme, uri.userInfo, uri.host, uri.port, uri.path, null, uri.fragment).toString()
}
