package fi.selbenix.common.urldownload

import android.content.Context
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.net.HttpURLConnection
import java.util.concurrent.Executors

/**
 * Runs the downloads queued on it one at a time, in order, on its own thread, through a Cronet
 * engine with the given cache; listeners are called on the main thread.
 */
class URLDownloadQueue @JvmOverloads constructor(
    debugName: String,
    context: Context,
    cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, debugName) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val cronetEngine by lazy { CronetFactory.create(context.applicationContext, false, cacheConfig) }

    override val urlDownloadFactory = UrlDownloadFactory()

    override fun queueDownload(download: URLDownload) {
        executor.execute {
            val exception = try {
                download.execute { url -> cronetEngine.openConnection(url) as HttpURLConnection }
                null
            } catch (e: Exception) {
                Log.warn(e)
                e
            }
            mainHandler.post { download.listener?.onCompletion(download, exception == null, exception) }
        }
    }

    fun shutDown() {
        executor.shutdown()
    }
}
