/*
 * Builds the library's views in code. BooksStyle turns the host's optional configuration into
 * concrete colours, sizes and fonts. ScreenFrame stacks the host's top bar above a content area.
 * BooksViews makes grids and detail pages from that style. Covers are fetched on the IO dispatcher
 * inside the caller's scope, so cancelling that scope drops any pending loads.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import fi.selbenix.common.Log
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * The look the host configured: placeholder cover, title font, accent colour and cover size.
 */
internal class BooksStyle(
    private val context: Context,
    private val configuration: BookLibraryUiConfiguration?,
    private val imageResource: ImageResourceProvider?,
    private val fontResource: FontResourceProvider?,
) {
    /**
     * Falls back to the library's accent colour resource when the host sets none.
     */
    val accentColor: Int = configuration?.accentColor ?: context.getColor(R.color.booklibraryui_accent)
    /**
     * A zero or negative count becomes 1, because the grid's chunked call needs a size of at least
     * one.
     */
    val columns: Int = configuration?.gridColumnCount?.takeIf { it > 0 } ?: 1
    val showBlurredBackground: Boolean = configuration?.showBlurredBackground == true
    /**
     * Null when no font name or no font provider is given; titles then keep the default typeface.
     */
    val titleTypeface: Typeface? = configuration?.titleFontName?.let { fontResource?.typeface(it) }
    /**
     * Only the ratio of the placeholder's size matters, through coverHeightFor; without a size,
     * covers are 2 wide by 3 tall.
     */
    private val coverWidth = configuration?.placeholderCoverImageSize?.width ?: DEFAULT_COVER_WIDTH
    private val coverHeight = configuration?.placeholderCoverImageSize?.height ?: DEFAULT_COVER_HEIGHT

    /**
     * Falls back to a plain accent-coloured drawable when no image name or image provider is set.
     */
    fun placeholder(): Drawable =
        configuration?.placeholderCoverImageName?.let { imageResource?.image(it) } ?: ColorDrawable(accentColor)

    /**
     * The cover's height for a given width, in the placeholder's proportions.
     */
    fun coverHeightFor(width: Int): Int = width * coverHeight / coverWidth

    /**
     * Converts dp to pixels, dropping any fraction; at density 2.0, 16 becomes 32.
     */
    fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    private companion object {
        const val DEFAULT_COVER_WIDTH = 2
        const val DEFAULT_COVER_HEIGHT = 3
    }
}

/**
 * One screen of the library: the host's top bar and the content.
 */
internal class ScreenFrame(context: Context) {
    /**
     * The host draws its top bar into actionBarView inside actionBarContainer, and both are passed
     * to ActionBarProvider.actionBar.
     */
    val actionBarView = FrameLayout(context)
    val actionBarContainer = FrameLayout(context).apply { addView(actionBarView) }
    val content = FrameLayout(context)
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(actionBarContainer, LinearLayout.LayoutParams(MATCH, WRAP))
        // Zero height with weight 1 gives the content all the height left under the top bar.
        addView(content, LinearLayout.LayoutParams(MATCH, 0, 1f))
    }

    /**
     * Asks [provider] for the top bar of a screen and gives the miniplayer's place the configured
     * look.
     */
    fun showTopBar(provider: ActionBarProvider?, buttonToShow: Int?, frontSection: String?): Disposable? =
        provider?.actionBar(buttonToShow, frontSection, actionBarContainer, actionBarView)?.subscribe(
            { extra -> runOnMain { extra.config.backgroundColor?.let(extra.contents::setBackgroundColor) } },
            { Log.warn(it) },
        )
}

internal const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
internal const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

internal fun runOnMain(block: () -> Unit) {
    // Runs the block at once on the main thread, otherwise posts it to the main looper.
    // ScreenFrame routes the miniplayer colour change through it so that the view is touched on
    // the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}

/**
 * Builds the library's views and loads their covers in [scope].
 */
internal class BooksViews(val context: Context, private val style: BooksStyle, private val scope: CoroutineScope) {
    /**
     * A grid of covers with titles, [BooksStyle.columns] to a row.
     */
    fun grid(items: List<GridItem>, emptyText: String): View {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // An empty list shows only the centred text; the chunk loop below then adds no rows.
        if (items.isEmpty()) {
            list.addView(text(emptyText, 16f).apply { gravity = Gravity.CENTER })
        }
        // For example, 5 items in 2 columns give rows of 2, 2 and 1.
        items.chunked(style.columns).forEach { rowItems ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            rowItems.forEach { row.addView(cell(it), LinearLayout.LayoutParams(0, WRAP, 1f)) }
            // Equal-weight empty views pad a short last row so its cells keep the width of cells
            // in full rows.
            repeat(style.columns - rowItems.size) { row.addView(View(context), LinearLayout.LayoutParams(0, WRAP, 1f)) }
            list.addView(row)
        }
        return ScrollView(context).apply { addView(list) }
    }

    /**
     * A detail screen: cover, title, subtitle, description and tappable rows (a series' episodes).
     */
    fun detail(title: String, subtitle: String?, description: String?, coverUrl: String?, rows: List<Pair<String, () -> Unit>>): View {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = style.dp(16)
            setPadding(padding, padding, padding, padding)
        }
        val cover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // The detail cover is 160 dp wide, with its height in the placeholder's ratio: with the
        // 2:3 default, 320 px wide gives 480 px tall.
        val coverWidth = style.dp(COVER_DETAIL_WIDTH_DP)
        column.addView(cover, LinearLayout.LayoutParams(coverWidth, style.coverHeightFor(coverWidth)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        column.addView(text(title, 22f).apply { style.titleTypeface?.let { typeface = it } })
        subtitle?.let { column.addView(text(it, 16f)) }
        description?.let { column.addView(text(it, 14f)) }
        rows.forEach { (label, onClick) ->
            column.addView(text(label, 16f).apply {
                setTextColor(style.accentColor)
                setPadding(0, style.dp(12), 0, style.dp(12))
                setOnClickListener { onClick() }
            })
        }
        val scrollView = ScrollView(context).apply { addView(column) }
        // The blurred background is set only when the style asks for it, and only after the cover
        // has loaded.
        loadCover(coverUrl, cover) { bitmap ->
            if (style.showBlurredBackground) {
                scrollView.background = BitmapDrawable(context.resources, blurred(bitmap)).apply {
                    // SRC_OVER lays the half-transparent black over the blurred cover, darkening
                    // it by about half.
                    colorFilter = android.graphics.PorterDuffColorFilter(DIM_COLOR, android.graphics.PorterDuff.Mode.SRC_OVER)
                }
            }
        }
        return scrollView
    }

    private fun cell(item: GridItem): View {
        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = style.dp(8)
            setPadding(padding, padding, padding, padding)
            setOnClickListener { item.onClick() }
        }
        val cover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // Grid covers fill the cell's width and have a fixed 160 dp height, unlike the detail
        // cover's proportional height.
        cell.addView(cover, LinearLayout.LayoutParams(MATCH, style.dp(COVER_GRID_HEIGHT_DP)))
        cell.addView(text(item.title, 14f).apply { style.titleTypeface?.let { typeface = it } })
        item.subtitle?.let { cell.addView(text(it, 12f)) }
        loadCover(item.coverUrl, cover) {}
        return cell
    }

    private fun text(value: String, sizeSp: Float) = TextView(context).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    /**
     * Shows the placeholder, then the cover once it has loaded; a failed load keeps the
     * placeholder.
     */
    private fun loadCover(url: String?, view: ImageView, loaded: (Bitmap) -> Unit) {
        // The placeholder goes in first, so it shows while the cover loads and stays if no URL is
        // given.
        view.setImageDrawable(style.placeholder())
        url ?: return
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // A failure to open or read the stream is logged and becomes null. decodeStream
                // also gives null for data it cannot decode. Either way the launch ends and the
                // placeholder stays.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
                    .onFailure { Log.warn(it) }
                    .getOrNull()
            } ?: return@launch
            view.setImageBitmap(bitmap)
            loaded(bitmap)
        }
    }

    /**
     * A cheap blur: the bitmap shrunk to a few pixels and scaled back up with filtering.
     */
    private fun blurred(bitmap: Bitmap): Bitmap {
        // For example, a 320 by 480 cover shrinks to 20 by 30 and is scaled back to 320 by 480.
        // maxOf keeps a side shorter than 16 pixels at 1 rather than 0, which createScaledBitmap
        // rejects.
        val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / BLUR_FACTOR), maxOf(1, bitmap.height / BLUR_FACTOR), true)
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }

    class GridItem(val title: String, val subtitle: String?, val coverUrl: String?, val onClick: () -> Unit)

    private companion object {
        const val COVER_DETAIL_WIDTH_DP = 160
        const val COVER_GRID_HEIGHT_DP = 160
        const val BLUR_FACTOR = 16
        val DIM_COLOR = Color.argb(128, 0, 0, 0)
    }
}
