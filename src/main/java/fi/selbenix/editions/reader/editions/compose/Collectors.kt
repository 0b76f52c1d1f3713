/*
 * Flow collectors that the reader's effects start. Each one turns an emitted value into calls on
 * the pages state, the reading progress store, the dynamic ads updater or the event callback. Two
 * small helpers close the table of contents drawer and build one of its rows.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

/**
 * For each move: the page read is stored, the move reported and the keyboard hidden.
 */
class CaptureSwiperEventsCollector(
    private val state: EditionsReaderPagesState,
    private val onEvent: (EditionsReaderEvent) -> Unit,
    private val progressStore: ReadingProgressStore,
    private val orientation: EditionsReaderOrientation,
    private val edition: LegacyEdition,
    private val softwareKeyboardController: SoftwareKeyboardController?,
) : FlowCollector<Position> {
    override suspend fun emit(value: Position) {
        // The stored index is the printed page at the shown spread, read from the state rather
        // than from value; for an ad spread it is the page before the ad. edition.id must be a
        // UUID string, or fromString throws before anything is reported.
        progressStore.setCurrentPageIndex(UUID.fromString(edition.id), state.currentPageIndex())
        onEvent(
            EditionsReaderEvent.DidNavigateToPage(
                contentIndex = state.indexForPosition(value),
                crosswordContentIndex = state.contentIndexForPosition(value),
                gesture = state.latestGesture,
                orientation = orientation,
            )
        )
        // The keyboard is hidden after the report, so a keyboard opened on one page does not stay
        // open over the next.
        softwareKeyboardController?.hide()
    }
}

/**
 * Tells the dynamic ads of each spread moved to.
 */
class CaptureSwiperEventsUpdateCollector(
    private val updater: EditionsReaderDynamicAdsViewModelUpdater?,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With no updater, the spread change is dropped.
        updater?.didMoveToSpread(value)
    }
}

/**
 * Puts each ad placed at reading time among the spreads.
 */
class DynamicAdsUpdatesCollector(
    private val pagesState: EditionsReaderPagesState,
) : FlowCollector<EditionsReaderDynamicAdsViewModelUpdater.Insertion> {
    override suspend fun emit(value: EditionsReaderDynamicAdsViewModelUpdater.Insertion) {
        pagesState.insertDynamicAd(value)
    }
}

/**
 * Drops the rendered pages when memory runs low.
 */
class TrimMemoryCollector(private val state: EditionsReaderPagesState) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        state.trimMemory()
    }
}

/**
 * Suspends until the drawer has closed, so it must be called from a coroutine.
 */
suspend fun closeDrawer(state: DrawerState) {
    state.close()
}

@Composable
fun ArticleItem(model: EditionsReaderModel, index: Int, onArticleClick: (UUID) -> Unit) {
    // index must lie within the edition's articles, or the lookup throws. The click passes on that
    // article's uuid.
    val article = model.edition.articles[index]
    TableOfContentsItem(article) { onArticleClick(article.uuid) }
}
