package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsPageModel
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Where the reader is: its spreads (two pages side by side when the window is wider than tall),
 * the spread shown, pages or grid, and the rendered page bitmaps. Moves are published on
 * [currentPositionSharedFlow] and [currentSpreadIndexSharedFlow].
 */
class EditionsReaderPagesState(
    private val model: EditionsReaderModel,
    twoPageSpreads: Boolean,
    windowSize: IntSize,
    lastReadPageIndex: Int,
) {
    var spreads: List<EditionsSpreadModel> by mutableStateOf(model.spreads(twoPageSpreads))
        private set

    var mode: LayoutTransition.State by mutableStateOf(LayoutTransition.State.Pages)
        private set

    var swiperSize: IntSize by mutableStateOf(windowSize)
        private set

    var currentSpreadIndex: Int by mutableIntStateOf(spreadIndexOfPage(lastReadPageIndex))
        private set

    val currentPosition: Position
        get() = Position(spreads.getOrNull(currentSpreadIndex)?.id.orEmpty())

    var latestGesture: EditionsReaderGesture = EditionsReaderGesture.None
        private set

    private val mutableCurrentPositionSharedFlow = MutableSharedFlow<Position>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val currentPositionSharedFlow: SharedFlow<Position> = mutableCurrentPositionSharedFlow.asSharedFlow()

    private val mutableCurrentSpreadIndexSharedFlow = MutableSharedFlow<Int>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val currentSpreadIndexSharedFlow: SharedFlow<Int> = mutableCurrentSpreadIndexSharedFlow.asSharedFlow()

    internal val bitmaps = LinkedHashMap<String, ImageBitmap>(16, 0.75f, true)
    private var dynamicAdCount = 0

    private fun spreadIndexOfPage(pageIndex: Int): Int =
        spreads.indexOfFirst { spread -> spread is EditionsSpreadModel.Pages && spread.pages.any { it.pageNumber == pageIndex } }
            .coerceAtLeast(0)

    private fun spreadIndexOf(position: Position): Int =
        spreads.indexOfFirst { spread ->
            spread.id == position.id || (spread is EditionsSpreadModel.Pages && spread.pages.any { it.id == position.id })
        }

    /**
     * The index of the spread at position (the shown one when it is not found).
     */
    fun indexForPosition(position: Position): Int = spreadIndexOf(position).takeIf { it >= 0 } ?: currentSpreadIndex

    /**
     * The index, among the edition's crossword pages, of the crossword at position; null when it
     * shows none.
     */
    fun contentIndexForPosition(position: Position): Int? {
        val spread = spreads.getOrNull(spreadIndexOf(position)) as? EditionsSpreadModel.Pages ?: return null
        val page = spread.pages.firstOrNull { it.id == position.id && it.isCrossword } ?: spread.pages.firstOrNull { it.isCrossword } ?: return null
        return model.pages.filter { it.isCrossword }.indexOf(page)
    }

    /**
     * The printed page read at the shown spread (for an ad, the page before it).
     */
    fun currentPageIndex(): Int {
        for (index in currentSpreadIndex downTo 0) {
            val spread = spreads.getOrNull(index)
            if (spread is EditionsSpreadModel.Pages) return spread.pages.first().pageNumber
        }
        return 0
    }

    fun pageForArticle(pageNumber: String): EditionsPageModel? =
        pageNumber.trim().toIntOrNull()?.let { number -> model.pages.firstOrNull { it.pageNumber == number - 1 } }

    fun goToPosition(position: Position, gesture: EditionsReaderGesture) {
        val index = spreadIndexOf(position)
        if (index >= 0) moveTo(index, gesture)
    }

    fun goToPositionFromTapOnGrid(position: Position) {
        mode = LayoutTransition.State.Pages
        goToPosition(position, EditionsReaderGesture.Tap)
    }

    fun goToGrid() {
        mode = LayoutTransition.State.Grid
    }

    fun updateSize(size: IntSize) {
        swiperSize = size
    }

    /**
     * The pager settled on a spread: a move by swiping unless it is already the shown one.
     */
    fun didSettleOnSpread(index: Int) {
        if (index != currentSpreadIndex && index in spreads.indices) moveTo(index, EditionsReaderGesture.Swipe)
    }

    private fun moveTo(index: Int, gesture: EditionsReaderGesture) {
        latestGesture = gesture
        currentSpreadIndex = index
        mutableCurrentPositionSharedFlow.tryEmit(currentPosition)
        mutableCurrentSpreadIndexSharedFlow.tryEmit(index)
    }

    fun insertDynamicAd(insertion: EditionsReaderDynamicAdsViewModelUpdater.Insertion) {
        val at = (insertion.afterSpreadIndex + 1).coerceIn(0, spreads.size)
        val ad = EditionsSpreadModel.Ad("dynamic-ad-${dynamicAdCount++}", insertion.ad)
        spreads = spreads.take(at) + ad + spreads.drop(at)
        if (at <= currentSpreadIndex) currentSpreadIndex++
    }

    fun trimMemory() {
        bitmaps.clear()
    }

    internal fun cachedBitmap(key: String): ImageBitmap? = bitmaps[key]

    internal fun cacheBitmap(key: String, bitmap: ImageBitmap) {
        bitmaps[key] = bitmap
        while (bitmaps.size > MAX_CACHED_BITMAPS) bitmaps.remove(bitmaps.keys.first())
    }

    private companion object {
        const val MAX_CACHED_BITMAPS = 12
    }
}

/**
 * A pages state for model; a new one, at the last read page, when the window turns between wider
 * and taller than it is wide.
 */
@Composable
fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    lastReadPageIndex: Int,
): State<EditionsReaderPagesState> {
    val twoPageSpreads = windowSize.width > windowSize.height
    return remember(model, twoPageSpreads) {
        mutableStateOf(EditionsReaderPagesState(model, twoPageSpreads, windowSize, lastReadPageIndex))
    }
}
