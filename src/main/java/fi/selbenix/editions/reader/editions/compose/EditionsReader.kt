/*
 * Hosts the edition reader screen and connects its pages state to analytics events, saved reading
 * progress, dynamic ads and the back button. EditionsReader builds the pages state from the model,
 * the measured window size and the last read page index. It then registers side-effect composables
 * and draws the pages in a black, inset-padded box. Each helper composable launches a coroutine
 * that collects one flow into a collector object, so results leave only through onEvent, the
 * updater or the progress store. The window size is measured by the inner box and fed back into
 * rememberPagesState, so layout and state depend on each other.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import java.util.UUID
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun EditionsReader(
    model: EditionsReaderModel,
    progressStore: ReadingProgressStore,
    updater: EditionsReaderDynamicAdsViewModelUpdater?,
    gateway: BookmarksGateway?,
    onTrimMemoryFlow: SharedFlow<Unit>,
    onEvent: (EditionsReaderEvent) -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalView.current.context
    val configuration = LocalConfiguration.current
    val orientation: EditionsReaderOrientation = configuration.analyticsOrientation()

    // Starts at zero and is set only by the onGloballyPositioned callback below, so the first call
    // to rememberPagesState runs before any size has been measured.
    var windowSize by remember { mutableStateOf(IntSize.Zero) }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // UUID.fromString throws IllegalArgumentException when the edition id is not in UUID form, so
    // the progress lookup needs ids of that shape.
    val state = rememberPagesState(
        model = model,
        windowSize = windowSize,
        lastReadPageIndex = progressStore.currentPageIndex(UUID.fromString(model.edition.id)),
    )

    // Both indices are worked out from the page id, but an event is sent only when
    // contentIndexForPosition gives a non-null value; on any other page the collector does
    // nothing.
    val crosswordAnalyticsCollector = AnalyticsCollector { page ->
        val completeButtonContentIndex = state.value.indexForPosition(Position(page.id))
        val crosswordContentIndex = state.value.contentIndexForPosition(Position(page.id))

        crosswordContentIndex?.let {
            onEvent(
                EditionsReaderEvent.DidStartFillingCrossword(
                    contentIndex = completeButtonContentIndex,
                    crosswordContentIndex = it,
                    orientation = orientation
                )
            )
        }
    }
    // These composables are called on every recomposition, but each starts its work inside a keyed
    // LaunchedEffect or a flow collection, so they do not send events twice just because the
    // screen recomposed.
    DetectOrientationChanges(configuration, onEvent)
    TrimMemory(onTrimMemoryFlow, state.value)
    OpenInitialPageEvent(state.value, orientation, onEvent)
    ListenToDynamicAdsUpdates(updater, state.value)

    // In grid mode, back returns to the tapped position instead of exiting
    BackHandler(enabled = true) {
        if (state.value.mode == LayoutTransition.State.Grid) {
            state.value.goToPositionFromTapOnGrid(state.value.currentPosition)
        } else {
            onExit()
        }
    }

    // The URL is opened with the hosting view's context before DidOpenLink is reported, so the
    // event follows the launch attempt.
    val onLinkClicked: (EditionsLink) -> Unit = {
        CommonIntentLauncher.openUrl(it.url.toString(), context)
        onEvent(
            EditionsReaderEvent.DidOpenLink(it)
        )
    }

    MaterialTheme {
        // The background comes before safeDrawingPadding, so the inset areas such as bars and
        // cutouts are painted black while the content stays inside them.
        Box(
            modifier = Modifier
                .background(color = Color.Black, shape = RectangleShape)
                .safeDrawingPadding()
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Draws nothing; it only starts the collectors that turn position and spread changes
            // into events, progress and ads updates.
            CaptureSwiperEvents(
                state = state.value,
                orientation = orientation,
                updater = updater,
                progressStore = progressStore,
                onEvent = onEvent,
                edition = model.edition,
                softwareKeyboardController = softwareKeyboardController
            )

            // The IME padding makes this box shorter when the keyboard opens, which triggers
            // onGloballyPositioned with a new size.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.ime),
                contentAlignment = Alignment.TopStart,
            ) {
                val modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coordinates ->
                        if (state.value.swiperSize != coordinates.size && coordinates.size.width > 0 && coordinates.size.height > 0) {
                            windowSize = coordinates.size
                            state.value.updateSize(coordinates.size)
                        }
                    }
                EditionsReaderPages(
                    model = model,
                    state = state.value,
                    modifier = modifier,
                    onGridTapped = {
                        state.value.goToGrid()

                        onEvent(
                            EditionsReaderEvent.DidNavigateToGridView(
                                gesture = EditionsReaderGesture.Tap,
                                orientation = orientation,
                            )
                        )
                        softwareKeyboardController?.hide()
                    },
                    crosswordCallback = crosswordAnalyticsCollector,
                    onLinkClicked = onLinkClicked,
                    edition = model.edition,
                    gateway = gateway,
                    onEvent = onEvent,
                )
            }

        }
    }
}

@Composable
fun CaptureSwiperEvents(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    updater: EditionsReaderDynamicAdsViewModelUpdater?,
    progressStore: ReadingProgressStore,
    onEvent: (EditionsReaderEvent) -> Unit,
    edition: LegacyEdition,
    softwareKeyboardController: SoftwareKeyboardController?,
) {
    // Keyed on the flow itself, so collection restarts only when the state hands out a different
    // flow. distinctUntilChanged stops the same position emitted twice in a row from reaching the
    // collector twice.
    LaunchedEffect(state.currentPositionSharedFlow) {
        state.currentPositionSharedFlow
            .distinctUntilChanged()
            .collect(
                CaptureSwiperEventsCollector(
                    state = state,
                    onEvent = onEvent,
                    progressStore = progressStore,
                    orientation = orientation,
                    edition = edition,
                    softwareKeyboardController = softwareKeyboardController
                )
            )
    }
    // Spread index changes go to their own collector, which is handed the updater even when it is
    // null.
    LaunchedEffect(state.currentSpreadIndexSharedFlow) {
        state.currentSpreadIndexSharedFlow
            .distinctUntilChanged()
            .collect(
                CaptureSwiperEventsUpdateCollector(updater = updater)
            )
    }
}

@Composable
fun ListenToDynamicAdsUpdates(
    updater: EditionsReaderDynamicAdsViewModelUpdater?,
    pagesState: EditionsReaderPagesState,
) {
    // Without an updater no coroutine is started. Keying on pagesState restarts collection when a
    // new pages state object is passed in.
    if (updater != null) {
        LaunchedEffect(pagesState) {
            updater.viewModelSharedFlow
                .distinctUntilChanged()
                .collect(DynamicAdsUpdatesCollector(pagesState))
        }
    }
}

@Composable
fun DetectOrientationChanges(
    configuration: Configuration,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // Each emission re-reads the configuration and reports the orientation in its analytics form.
    snapshotFlow {
        configuration.orientation
    }.CollectWithInitialSkip {
        val orientation = configuration.analyticsOrientation()

        onEvent(EditionsReaderEvent.DidRotateToOrientation(orientation))
    }
}

@Composable
fun TrimMemory(onTrimMemoryFlow: SharedFlow<Unit>, state: EditionsReaderPagesState) {
    // The collector keeps the state that was passed in when the effect started, because only the
    // flow is the key.
    LaunchedEffect(key1 = onTrimMemoryFlow) {
        onTrimMemoryFlow.collect(TrimMemoryCollector(state))
    }
}

@Composable
fun OpenInitialPageEvent(
    state: EditionsReaderPagesState,
    orientation: EditionsReaderOrientation,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // rememberSaveable keeps the flag across configuration changes and saved-state restore, so
    // rotating does not send the initial page event again.
    val firstRun = rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(firstRun.value) {
        // Setting the flag to false changes the effect key, so the effect relaunches but skips
        // this block; the event is sent once.
        if (firstRun.value) {
            firstRun.value = false

            val contentIndex: Int = state.indexForPosition(state.currentPosition)
            // Passed through unchanged, including null, with the state's latest gesture describing
            // how the page was reached.
            val crosswordContentIndex: Int? = state.contentIndexForPosition(state.currentPosition)
            onEvent(
                EditionsReaderEvent.DidNavigateToPage(
                    contentIndex = contentIndex,
                    crosswordContentIndex = crosswordContentIndex,
                    gesture = state.latestGesture,
                    orientation = orientation,
                )
            )
        }
    }
}
