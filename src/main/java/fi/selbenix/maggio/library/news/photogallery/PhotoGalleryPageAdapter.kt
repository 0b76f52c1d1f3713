package fi.selbenix.maggio.library.news.photogallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import fi.selbenix.common.Log
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * One page per photo: the picture (the local article asset when the photo has one, else its URL)
 * with its caption. The caption follows [decorationVisibility] when a page is made.
 */
internal class PhotoGalleryPageAdapter(
    private val context: Context,
    private val photos: List<NewsPhoto>,
    private val onTap: () -> Unit,
    private val decorationVisibility: () -> Int,
    private val onClose: () -> Unit,
    private val onZoom: (Float) -> Unit,
) : PagerAdapter() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun getCount(): Int = photos.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photo = photos[position]
        val page = LayoutInflater.from(context).inflate(R.layout.m_gallery_photo_page, container, false)
        val imageView = ViewCompat.requireViewById<ZoomImageView>(page, R.id.m_gallery_photo)
        imageView.onTap = onTap
        imageView.onDismissProgress = onZoom
        imageView.onDismiss = onClose
        val captionContainer = ViewCompat.requireViewById<FrameLayout>(page, R.id.m_gallery_photo_caption_container)
        captionContainer.alpha = if (decorationVisibility() == View.VISIBLE) 1f else 0f
        val caption = ViewCompat.requireViewById<TextView>(page, R.id.m_gallery_photo_caption)
        caption.text = photo.caption
        captionContainer.visibility = if (photo.caption.isNullOrBlank()) View.GONE else View.VISIBLE
        page.tag = scope.launch {
            val bitmap = withContext(Dispatchers.IO) { loadBitmap(photo) }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                imageView.resetZoom()
            }
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val page = `object` as View
        (page.tag as? Job)?.cancel()
        container.removeView(page)
    }

    private suspend fun loadBitmap(photo: NewsPhoto): Bitmap? = try {
        val localFile = photo.localName?.let { name ->
            Provider.asyncOptionalSingle { articleAssetsManager }.valueOrNull()?.value?.assetFile(name)
        }
        when {
            localFile != null -> BitmapFactory.decodeFile(localFile.path)
            photo.url != null -> URL(photo.url).openStream().use { BitmapFactory.decodeStream(it) }
            else -> null
        }
    } catch (e: Exception) {
        Log.warn("Could not load gallery photo ${photo.url ?: photo.localName}: $e")
        null
    }
}
