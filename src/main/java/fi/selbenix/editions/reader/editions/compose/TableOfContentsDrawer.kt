/*
 * Builds the table-of-contents drawer for an edition reader. TableOfContentsDrawer wraps the
 * screen content in a modal drawer whose sheet is TableOfContents, a lazy list with one row per
 * article. TableOfContentsItem draws each row. Swipe gestures are turned off, so code that holds
 * the shared DrawerState must open the drawer. ListenToDrawerStateEvents watches that same state
 * and reports every open or close as an analytics event. An article tap closes the drawer and
 * passes the article's UUID on.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyArticle
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * snapshotFlow turns reads of drawerState.isOpen into a flow. Orientation is worked out from the
 * passed configuration inside the handler, so each event carries the orientation at the time the
 * value is handled.
 */
@Composable
fun ListenToDrawerStateEvents(drawerState: DrawerState, configuration: Configuration, onEvent: (EditionsReaderEvent) -> Unit) {
    snapshotFlow { drawerState.isOpen }
        .CollectChanges { isOpen: Boolean ->
            val analyticsScreenOrientation = configuration.analyticsOrientation()
            if (isOpen) {
                onEvent(EditionsReaderEvent.DidOpenTOCList(analyticsScreenOrientation))
            } else {
                onEvent(EditionsReaderEvent.DidCloseTOCList(analyticsScreenOrientation))
            }
        }
}

/**
 * Rows are produced by position only, with no item keys. For an edition with 3 articles,
 * ArticleItem gets indexes 0, 1 and 2 together with the whole model.
 */
@Composable
fun TableOfContents(model: EditionsReaderModel, onArticleClick: (articleUuid: UUID) -> Unit) {
    ModalDrawerSheet(drawerShape = RectangleShape) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color.White, shape = RectangleShape),
            contentPadding = PaddingValues(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(model.edition.articles.size) { index -> ArticleItem(model, index, onArticleClick) }
        }
    }
}

/**
 * Drawer with ToC of articles.
 * */
@Composable
fun TableOfContentsDrawer(
    modifier: Modifier = Modifier,
    state: DrawerState = rememberDrawerState(DrawerValue.Closed),
    model: EditionsReaderModel,
    onArticleClick: (UUID) -> Unit,
    onEvent: (EditionsReaderEvent) -> Unit,
    content: @Composable (canOpen: Boolean) -> Unit
) {
    // With no articles the drawer, its sheet and the open/close analytics listener are never
    // built, and content gets false so callers can hide the control that opens the table of
    // contents; the modifier still applies.
    if (model.edition.articles.isEmpty()) {
        Box(modifier = modifier) { content(false) }
    } else {
        // This scope is tied to the composition, so a close launched from a click is cancelled if
        // the drawer leaves the composition.
        val scope = rememberCoroutineScope()
        ListenToDrawerStateEvents(state, LocalConfiguration.current, onEvent)
        // With gesturesEnabled false, the drawer cannot be swiped open or shut. Only code that
        // changes state moves it.
        ModalNavigationDrawer(
            drawerContent = {
                TableOfContents(
                    model = model,
                    onArticleClick = { articleUUID ->
                        scope.launch {
                            // launch returns at once, so onArticleClick below runs before the
                            // drawer has finished closing, not after.
                            closeDrawer(state)
                        }
                        onArticleClick(articleUUID)
                    }
                )
            },
            modifier = modifier,
            drawerState = state,
            gesturesEnabled = false,
            content = {
                content(true)
            }
        )
    }
}

/**
 * The row tracks its own press state through interactionSource. With indication set to null,
 * swapping the colours is the only visual feedback. A pressed row shows white text on dark gray,
 * and an idle row shows black text on white.
 */
@Composable
fun TableOfContentsItem(article: LegacyArticle, onClick: () -> Unit = {}) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val color = if (isPressed) {
        Color.White
    } else {
        Color.Black
    }
    val backgroundColor = if (isPressed) {
        Color.DarkGray
    } else {
        Color.White
    }

    Box(
        modifier = Modifier
            .background(color = backgroundColor, shape = RectangleShape)
            .clickable(interactionSource, indication = null, onClick = onClick)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 15.dp)) {
            // Kicker, author and short description each render only when they are non-null and
            // non-empty. The title, by contrast, renders whenever it is non-null, even if it is
            // empty.
            article.kicker?.takeIf(String::isNotEmpty)?.let { kicker ->
                Text(text = kicker, color = color, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) lets the title take all spare width and wrap, which keeps the page
                // number pinned at the row's end. With a null title, the page number sits at the
                // start instead.
                article.title?.let { title ->
                    Text(
                        modifier = Modifier.weight(1f),
                        text = title,
                        color = color,
                        fontSize = 19.sp,
                    )
                }
                // The page number is always shown and is dimmed to 70% opacity. The description
                // below is dimmed to 80%.
                Text(
                    modifier = Modifier.alpha(0.7f),
                    text = article.pageNumber,
                    color = color,
                    fontSize = 16.sp,
                )
            }
            article.author?.takeIf(String::isNotEmpty)?.let { author ->
                Text(text = author, color = color, fontSize = 12.sp)
            }
            article.shortDescription?.takeIf(String::isNotEmpty)?.let { shortDescription ->
                Text(
                    modifier = Modifier.alpha(0.8f),
                    text = shortDescription,
                    color = color,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Serif,
                )
            }
        }
    }
}

/**
 * Renders one row with every optional field filled, so the kicker, title, page number, author and
 * description all appear together.
 */
@Preview
@Composable
fun TableOfContentsItemPreview() {
    TableOfContentsItem(
        LegacyArticle(
            title = "Title",
            kicker = "Kicker",
            author = "Author",
            shortDescription = "Short description",
            pageNumber = "1",
            filePaths = listOf()
        )
    )
}
