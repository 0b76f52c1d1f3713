@file:JvmName("NetworkUtils")

package fi.selbenix.common.networking

import android.util.Base64

import fi.selbenix.common.extensions.QueryKeyValuePair

/**
 * The trailing space lets the encoded credentials follow directly.
 */
const val BASIC_AUTH_PREFIX = "Basic "

/**
 * Returns a `Basic ...` header-friendly value to be used in an authorization header from a
 * given `username` and `password`.
 */
fun encodeBasicAuthorization(username: String, password: String): String =
    "$BASIC_AUTH_PREFIX${Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)}"

/**
 * Formats an ordered list of `QueryKeyValuePairs` into a String appropriate for the query
 * string portion of a URL.
 *
 * Note that this method does *not* perform string escaping automatically so you must do that
 * first.
 */
fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String =
    queryParams.fold(
        initial = "",
        operation = { acc, (key, value) ->
            acc + "${if (acc.isNotEmpty()) "&" else ""}$key${value?.let { "=$it" } ?: ""}"
        }
    )
