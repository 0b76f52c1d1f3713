package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.Log
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import org.chromium.net.CronetEngine

/**
 * The app's Picasso, loading over the shared Cronet engine, with its memory [cache] kept at hand
 * so it can be cleared when memory runs low.
 */
class PicassoProvider private constructor(
    val picasso: Picasso,
    val cache: LruCache,
) {
    companion object {
        /**
         * Also makes the new Picasso the one Picasso.get() returns, unless one was set before.
         */
        fun configure(context: Context, cronetEngine: CronetEngine): PicassoProvider {
            val cache = LruCache(context)
            val downloader = PicassoCronetDownloader.create(NetworkStateProvider(context), cronetEngine)
            val picasso = Picasso.Builder(context.applicationContext)
                .downloader(downloader)
                .memoryCache(cache)
                .build()
            try {
                Picasso.setSingletonInstance(picasso)
            } catch (e: IllegalStateException) {
                Log.warn("Picasso singleton already set: ${e.message}")
            }
            return PicassoProvider(picasso, cache)
        }
    }
}
