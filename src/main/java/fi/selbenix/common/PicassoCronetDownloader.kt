/*
 * Serves Picasso image downloads through a Cronet engine. Each request is copied with two extra
 * headers and sent over the engine's HttpURLConnection. The reply becomes an OkHttp Response whose
 * body streams from that connection. Cache use depends on the request's cache control and on
 * current connectivity. The companion builds the engine with a disk cache, and shutdown closes it.
 */
package fi.selbenix.common

import android.content.Context

import com.squareup.picasso.Downloader

import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory

import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Okio

import org.chromium.net.CronetEngine

class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider,
) : Downloader {

    /**
     * Online, caches are used unless the request says no-cache without only-if-cached; e.g.
     * no-cache alone gives false, while no-cache plus only-if-cached gives true.
     */
    private fun useCaches(cacheControl: CacheControl): Boolean =
        if (networkStateProvider.isInternetConnectionAvailable()) {
            !cacheControl.noCache() || cacheControl.onlyIfCached()
        } else {
            // without a connection, always allow cached responses
            true
        }

    override fun load(req: Request): Response {
        val request = req.newBuilder().apply {
            // These headers are added to the original ones, and the rebuilt request is both copied
            // onto the connection and attached to the response.
            addHeader("richie-sdk-platform", "android")
            addHeader("richie-sdk-version", "202506010")
        }.build()
        val connection = cronetEngine.openConnection(request.url().url()) as HttpURLConnection
        for (i in 0 until request.headers().size()) {
            connection.addRequestProperty(request.headers().name(i), request.headers().value(i))
        }
        connection.useCaches = useCaches(request.cacheControl())
        connection.connect()
        val responseCode = connection.responseCode
        // Any status of 300 or above, such as 304 or 404, closes the connection and fails the load
        // instead of returning a body.
        if (responseCode >= 300) {
            connection.disconnect()
            throw IOException("HTTP $responseCode: ${connection.responseMessage}")
        }

        // A missing header gives 0 directly; a non-numeric one throws in toLong, is logged, and
        // also gives 0.
        val contentLength = try {
            connection.getHeaderField("content-length")?.toLong()
        } catch (t: Throwable) {
            Log.warn(t)
            null
        } ?: 0L

        val contentType = try {
            connection.getHeaderField("content-type")
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }

        // The body reads lazily from the connection's input stream, so the data arrives only as
        // Picasso consumes it.
        return Response.Builder()
            .body(ResponseBody.create(contentType?.let { MediaType.parse(it) }, contentLength, Okio.buffer(Okio.source(connection.inputStream))))
            .request(request)
            .protocol(Protocol.HTTP_2)
            .code(responseCode)
            .message("")
            .build()
    }

    override fun shutdown() {
        try {
            cronetEngine.shutdown()
        } catch (t: Throwable) {
            Log.warn(t)
        }
    }

    companion object {
        private const val DEFAULT_CACHE_DIR_NAME = "picasso-cache-2"

        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = DEFAULT_CACHE_DIR_NAME
        ): PicassoCronetDownloader {
            // Building the engine and sizing its cache directory happen on the calling thread,
            // which must not be the main thread.
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context, cacheDirName)
            val cronetEngine = CronetFactory.create(
                context,
                false,
                CronetFactory.CacheConfig(
                    cacheDir,
                    calculateDiskCacheSize(cacheDir)
                )
            )

            return create(networkStateProvider, cronetEngine)
        }

        fun create(
            networkStateProvider: NetworkStateProvider,
            cronetEngine: CronetEngine
        ): PicassoCronetDownloader =
            PicassoCronetDownloader(cronetEngine, networkStateProvider)

        /**
         * Deletes the legacy directory only when it exists, so later calls do nothing.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            val legacyCacheDir = legacyCacheDir(context)
            if (legacyCacheDir.exists()) {
                Helpers.deleteDirectory(legacyCacheDir)
            }
        }
    }
}
