/*
 * Lays out the reader's content from one EditionsReaderPagesState: a table of contents drawer
 * around a tool bar and, depending on the state's mode, either a pager of spreads or a grid of
 * thumbnails. Two effects keep the pager and the state in step. Index changes in the state scroll
 * the pager, and a settled pager page goes back to the state as a swipe. Both views draw pages
 * through PageImage, which renders page files on the IO dispatcher and keeps the bitmaps in the
 * state's cache, keyed by page and pixel size.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsPageModel
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.stubs.pagerenderer.PageRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The reader's content under its tool bar: the spreads swiped sideways, or the grid of pages; the
 * table of contents opens from the tool bar's menu button.
 */
@Composable
fun EditionsReaderPages(
    model: EditionsReaderModel,
    state: EditionsReaderPagesState,
    modifier: Modifier,
    onGridTapped: () -> Unit,
    crosswordCallback: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit,
    edition: LegacyEdition,
    gateway: BookmarksGateway?,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // An article tap moves only when its pageNumber parses as a number that names a page. For
    // example, " 5 " is trimmed to 5 and finds the page whose pageNumber, counted from 0, is 4. A
    // value that is not a number, or a page that is not found, does nothing.
    TableOfContentsDrawer(
        modifier = modifier,
        state = drawerState,
        model = model,
        onArticleClick = { uuid ->
            model.edition.articles.firstOrNull { it.uuid == uuid }
                ?.let { state.pageForArticle(it.pageNumber) }
                ?.let { page ->
                    if (state.mode == LayoutTransition.State.Grid) {
                        // From the grid, the mode is set back to pages before the move, so the
                        // pager opens at the article's spread.
                        state.goToPositionFromTapOnGrid(Position(page.id))
                    } else {
                        // goToPosition does nothing when no spread holds the page.
                        state.goToPosition(Position(page.id), EditionsReaderGesture.Tap)
                    }
                }
        },
        onEvent = onEvent,
    ) { canOpen ->
        Column(modifier = Modifier.fillMaxSize()) {
            // The menu button is shown only when the drawer can open. Opening the drawer suspends
            // while it animates, so it is launched in the remembered scope.
            ToolBar(model = model, showMenuButton = canOpen, onMenuClick = { scope.launch { drawerState.open() } })
            Box(modifier = Modifier.fillMaxSize()) {
                when (state.mode) {
                    LayoutTransition.State.Pages -> {
                        // A new pages state (the window turned) gets a new pager.
                        key(state) { Spreads(state, crosswordCallback, onLinkClicked, edition, gateway) }
                        // onGridTapped switches to the grid, reports the switch and hides the
                        // keyboard.
                        IconButton(
                            onClick = onGridTapped,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(12.dp)
                                .background(Color(0xAA000000)),
                        ) {
                            Icon(Icons.Filled.List, contentDescription = "Pages", tint = Color.White)
                        }
                    }
                    LayoutTransition.State.Grid -> PagesGrid(state)
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Spreads(
    state: EditionsReaderPagesState,
    crosswordCallback: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit,
    edition: LegacyEdition,
    gateway: BookmarksGateway?,
) {
    // The page count is read through state.spreads, so an inserted ad makes the pager longer. The
    // pager starts at the spread of the last read page.
    val pagerState = rememberPagerState(initialPage = state.currentSpreadIndex) { state.spreads.size }
    // From state to pager: when a tap, an article or an ad insertion changes currentSpreadIndex,
    // the pager scrolls there without animation. The check skips scrolling to the page already
    // shown.
    LaunchedEffect(pagerState, state) {
        snapshotFlow { state.currentSpreadIndex }.collect { index ->
            if (pagerState.currentPage != index) pagerState.scrollToPage(index)
        }
    }
    // From pager to state: each settled page is handed back to the state. didSettleOnSpread
    // ignores the index that is already current, so after a tap to spread 5 the pager settling on
    // 5 is not reported again as a swipe.
    LaunchedEffect(pagerState, state) {
        snapshotFlow { pagerState.settledPage }.collect { state.didSettleOnSpread(it) }
    }
    val transition = LayoutTransition(state.mode)
    // Spreads are keyed by id, so every spread id must be distinct. Ads get ids from a counter.
    // The keys let the pager keep showing the same spread when an ad is inserted before it.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), key = { state.spreads[it].id }) { index ->
        when (val spread = state.spreads[index]) {
            is EditionsSpreadModel.Ad -> AdSpread(
                adSpread = spread,
                containerSize = state.swiperSize,
                transition = transition,
            )
            is EditionsSpreadModel.Pages -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Each page gets an equal share of the pager's width. On a 1200x800 pixel pager,
                // each page of a two-page spread is rendered at 600x800.
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Only crossword pages take a tap, and the tap hands that page to
                    // crosswordCallback.
                    spread.pages.forEach { page ->
                        PageImage(
                            page = page,
                            state = state,
                            size = IntSize(state.swiperSize.width / spread.pages.size, state.swiperSize.height),
                            onLinkClicked = onLinkClicked,
                            onTap = if (page.isCrossword) ({ crosswordCallback.collect(page) }) else null,
                        )
                    }
                }
                // No bookmark button is drawn without a bookmarks gateway.
                if (gateway != null) {
                    BookmarkButton(spread = spread, edition = edition, bookmarksGateway = gateway)
                }
            }
        }
    }
}

@Composable
private fun PagesGrid(state: EditionsReaderPagesState) {
    // Ads are left out of the grid. It lists the spreads of the current layout, so a two-page
    // layout shows paired thumbnails.
    val spreads = state.spreads.filterIsInstance<EditionsSpreadModel.Pages>()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 140.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A spread is highlighted when its id matches the current position; when the shown spread
        // is an ad, nothing is highlighted. Tapping a spread returns to pages mode at that spread.
        itemsIndexed(spreads, key = { _, spread -> spread.id }) { _, spread ->
            val selected = state.currentPosition.id == spread.id
            Column(
                modifier = Modifier
                    .background(if (selected) Color(0xFF2196F3) else Color.Transparent)
                    .padding(4.dp)
                    .clickable { state.goToPositionFromTapOnGrid(Position(spread.id)) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row {
                    // Thumbnails are rendered at 280x400 pixels and drawn at 70x100 dp. They take
                    // no link taps and no other taps.
                    spread.pages.forEach { page ->
                        PageImage(page = page, state = state, size = IntSize(280, 400), onLinkClicked = null, onTap = null, thumbnail = true)
                    }
                }
                // Labels count pages from 1, so pages with pageNumber 4 and 5 read 5-6.
                Text(text = spread.pages.joinToString("-") { "${it.pageNumber + 1}" }, color = Color.White)
            }
        }
    }
}

/**
 * A page drawn by the page renderer at size pixels, fitted in its place; its links are tappable.
 */
@Composable
private fun PageImage(
    page: EditionsPageModel,
    state: EditionsReaderPagesState,
    size: IntSize,
    onLinkClicked: ((EditionsLink) -> Unit)?,
    onTap: (() -> Unit)?,
    thumbnail: Boolean = false,
) {
    // The pixel size is part of the cache key, so one page shown at page size and at thumbnail
    // size is cached twice, once under each size.
    val key = "${page.id}@${size.width}x${size.height}"
    // A cached bitmap is shown at once. Otherwise rendering runs on the IO dispatcher and starts
    // again whenever the key changes. With a zero width or height, as before the first layout,
    // nothing is rendered and the placeholder stays.
    val bitmap by produceState(initialValue = state.cachedBitmap(key), key) {
        if (value == null && size.width > 0 && size.height > 0) {
            // The result goes into the state's cache, which keeps the 12 most recently used
            // bitmaps. trimMemory empties that cache but does not take back bitmaps already held
            // here.
            value = withContext(Dispatchers.IO) { PageRenderer.render(page.file, size.width, size.height).asImageBitmap() }
                .also { state.cacheBitmap(key, it) }
        }
    }
    val modifier = if (thumbnail) Modifier.size(70.dp, 100.dp) else Modifier.fillMaxHeight()
    val image = bitmap
    if (image == null) {
        // Until the bitmap is ready, a dark gray box with a width-to-height ratio of 0.7 holds its
        // place.
        Box(modifier = modifier.aspectRatio(0.7f).background(Color.DarkGray))
        return
    }
    // The box takes the bitmap's own ratio; for example, 560x800 gives 0.7. The image then fills
    // the box exactly, so link areas line up with the drawn page.
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(image.width.toFloat() / image.height)
            .let { if (onTap != null) it.clickable(onClick = onTap) else it },
    ) {
        Image(bitmap = image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        if (onLinkClicked != null) {
            // Link areas are taken as fractions of the page. A left of 0.1 on a page 300 dp wide
            // puts the tap target 30 dp in from the left edge.
            page.links.forEach { link ->
                Box(
                    modifier = Modifier
                        .offset(x = maxWidth * link.area.left, y = maxHeight * link.area.top)
                        .size(width = maxWidth * link.area.width(), height = maxHeight * link.area.height())
                        .clickable { onLinkClicked(link) },
                )
            }
        }
    }
}
