/*
 * Builds one FrameLayout per laid-out feed item, with children placed by pixel margins from their
 * layout frames. Images load through newsCacheImage: it resolves the cache, runs the fetch block
 * in a coroutine, decodes on the CPU executor and delivers on the UI scheduler, and any error
 * becomes an empty Optional. Each load's subscription is collected so that clear() cancels pending
 * loads for the views made so far.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.Driver
import fi.selbenix.maggio.library.n3k.LaidOutItem
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Makes the views of laid out feed items: the list image (through [newsCacheImage]; the news
 * networking fetches it into the cache on first use) above the title, each at its frame, and the
 * style's save toggle, evaluated through the item's [Driver], in its top corner. A tap on an item
 * gives its article to [onTap].
 */
class News3000LayoutViewProvider(
    private val context: Context,
    private val onTap: (NewsArticle) -> Unit,
) {
    /**
     * CompositeDisposable.clear disposes current loads but still accepts new ones, so the provider
     * keeps working after clear().
     */
    private val imageLoads = CompositeDisposable()

    fun view(item: LaidOutItem, driver: Driver): View = FrameLayout(context).apply {
        // Items without an image frame get no ImageView and start no load.
        item.content.imageFrame?.let { frame ->
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            addView(image, frame.layoutParams())
            imageLoads.add(
                newsCacheImage(Provider.newsCache.single) { Optional(Provider.async?.newsNetworking?.listImage(item.article)) }
                    .subscribe { bitmap -> bitmap.value?.let(image::setImageBitmap) }
            )
        }
        val title = TextView(context).apply {
            text = item.article.title
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.content.titleSize.toFloat())
        }
        addView(title, item.content.titleFrame.layoutParams())
        // The toggle is shown only when the style has saveSelected and the driver evaluates it to
        // a Boolean; any other result adds no toggle.
        item.style.saveSelected?.let { selected ->
            val saved = { driver.evaluate(item.article, selected) as? Boolean }
            val isSaved = saved() ?: return@let
            val toggle = CheckBox(context).apply {
                text = "Save"
                isChecked = isSaved
                setBackgroundColor(Color.WHITE)
                setOnClickListener {
                    item.style.saveAction?.let { driver.evaluate(item.article, it) }
                    // Re-evaluates after running saveAction, so the check mark shows the driver's
                    // state rather than the click's own toggle; a non-Boolean result unchecks it.
                    isChecked = saved() == true
                }
            }
            addView(toggle, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        // Taps on the toggle are handled by the toggle and do not reach this frame listener.
        setOnClickListener { onTap(item.article) }
    }

    /** Stops the image loads of the views made so far. */
    fun clear() = imageLoads.clear()
}

/** Layout parameters that put a view at this frame of its FrameLayout. */
fun LayoutRect.layoutParams(): FrameLayout.LayoutParams {
    // The frame's left and top become margins, which place the view only under the default
    // top-start gravity.
    val rect = toAndroidRectInPixels()
    return FrameLayout.LayoutParams(rect.width(), rect.height()).apply {
        leftMargin = rect.left
        topMargin = rect.top
    }
}

fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (Optional<NewsCache>) -> Optional<NewsCache.CachedAsset>,
): Single<Optional<Bitmap>> {
    // The cache lookup and fetch block run before the switch to the CPU executor, decoding runs
    // there, and the result reaches subscribers on the UI scheduler; onErrorReturn covers failures
    // from every earlier step.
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
    // Runs the suspend block on Dispatchers.Default in a new scope made for each call.
    return CoroutineScope(Dispatchers.Default).coroutineSingle { block(newsCache) }
}

private fun toCachedBitmap(optionalCachedAsset: Optional<NewsCache.CachedAsset>): Bitmap {
    // A missing asset throws, which newsCacheImage turns into an empty Optional.
    val data = optionalCachedAsset.value?.data ?: throw Exception("Not found in cache")
    return BitmapFactory.decodeByteArray(data, 0, data.size)
}
