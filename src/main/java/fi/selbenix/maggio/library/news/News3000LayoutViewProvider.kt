package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Any failure, including an asset missing from the cache, yields an empty Optional rather than an
 * error. The result is delivered on the UI scheduler.
 */
fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (Optional<NewsCache>) -> Optional<NewsCache.CachedAsset>,
): Single<Optional<Bitmap>> {
    return newsCacheSingle
        .flatMap { newsCache -> newsCacheImageSource(newsCacheBlock, newsCache) }
        .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
        .map { optional -> toCachedBitmap(optional) }
        .map { Optional(it) }
        .observeOn(UiScheduler.scheduler)
        .onErrorReturn { Optional(null) }
}

private fun newsCacheImageSource(
    block: suspend (Optional<NewsCache>) -> Optional<NewsCache.CachedAsset>,
    newsCache: Optional<NewsCache>
): SingleSource<Optional<NewsCache.CachedAsset>> {
    // The suspend block runs on the Default dispatcher. Bitmap decoding then happens on the CPU
    // executor.
    return CoroutineScope(Dispatchers.Default).coroutineSingle { block(newsCache) }
}

private fun toCachedBitmap(optionalCachedAsset: Optional<NewsCache.CachedAsset>): Bitmap {
    // Throwing here routes a cache miss into onErrorReturn.
    val data = optionalCachedAsset.value?.data ?: throw Exception("Not found in cache")
    return BitmapFactory.decodeByteArray(data, 0, data.size)
}
