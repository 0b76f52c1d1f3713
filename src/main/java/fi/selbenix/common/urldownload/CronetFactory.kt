/*
 * Builds Cronet engines with HTTP/2 on, QUIC as the caller asks, and an optional disk HTTP cache.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import org.chromium.net.CronetEngine
import java.io.File

object CronetFactory {
    /**
     * A disk cache of [cacheSize] bytes in [cacheDirectory].
     */
    data class CacheConfig(val cacheDirectory: File, val cacheSize: Long)

    @JvmStatic
    fun create(context: Context, enableQuic: Boolean, cacheConfig: CacheConfig?): CronetEngine {
        val builder = CronetEngine.Builder(context).enableQuic(enableQuic).enableHttp2(true)
        /**
         * Without a config, the engine gets no disk cache.
         */
        if (cacheConfig != null) {
            // Creates the cache folder and any missing parents before the engine is pointed at it;
            // a folder that already exists is left as it is.
            cacheConfig.cacheDirectory.mkdirs()
            builder.setStoragePath(cacheConfig.cacheDirectory.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.cacheSize)
        }
        return builder.build()
    }
}
