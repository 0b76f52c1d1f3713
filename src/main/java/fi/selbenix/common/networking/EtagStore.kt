/*
 * Stores ETag values in a private SharedPreferences file named "<prefix>.etag_store", or
 * "etag_store" when no prefix is given, keyed by each URL's string form. The two setFrom helpers
 * write only when an ETag is present, so a missing ETag leaves any earlier value in place.
 */
package fi.selbenix.common.networking

import android.content.Context

import androidx.core.content.edit

import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

class EtagStore(context: Context, persistentPrefix: String? = null) {
    private val pref = context.getSharedPreferences(
        persistentPrefix?.let { "$it.etag_store" } ?: "etag_store",
        Context.MODE_PRIVATE
    )

    operator fun get(url: URL): String? =
        pref.getString(url.toString(), null)

    operator fun set(url: URL, etag: String) {
        pref.edit {
            putString(url.toString(), etag)
        }
    }

    fun setFromResponse(url: URL, response: UrlDownloadResponse) {
        response.responseHeader("ETag")?.let { set(url, it) }
    }

    fun setFromDownload(download: URLDownload) {
        download.etag?.let { set(download.url, it) }
    }

    fun remove(url: URL) {
        pref.edit {
            remove(url.toString())
        }
    }
}
