/*
 * Draws a bookmark toggle over an edition spread for the page the spread marks as bookmarkable,
 * and keeps a local bookmarked flag that drives the icon tint. The flag starts from the gateway's
 * stored state and changes only when an add or remove callback reports success.
 */
package fi.selbenix.editions.reader.editions.compose

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition

@Composable
fun BookmarkButton(
    spread: EditionsSpreadModel,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // With no page to bookmark, the composable emits nothing at all.
    val page = spread.pageForBookmark ?: return
    // Pages are stored one-based, so pageNumber 0 is bookmarked as page 1.
    val pageId = page.pageNumber + 1
    // The remember has no key, so the gateway is queried only when this call first enters
    // composition, not when the spread or edition passed in changes later.
    var isBookmarked by remember {
        mutableStateOf(bookmarksGateway.isPageBookmarked(pageId, edition.id))
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The vertical bias of 0.66 in the -1..1 range places the button about 83% of the way
        // down, horizontally centred.
        Box(modifier = Modifier.align(BiasAlignment(0f, 0.66f)), contentAlignment = Alignment.TopStart) {
            Box(modifier = Modifier.align(BiasAlignment(0f, 0f)).wrapContentSize(), contentAlignment = Alignment.TopStart) {
                // A tap removes the bookmark if set, otherwise adds it with the edition title. On
                // failure a long toast is shown and the flag keeps its value.
                IconButton(onClick = { if (isBookmarked) bookmarksGateway.removeBookmark(pageId, edition.id) { success -> if (!success) { Toast.makeText(context, context.getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show() } else { isBookmarked = false } } else bookmarksGateway.addBookmark(pageId, edition.title, edition.id) { success -> if (!success) { Toast.makeText(context, context.getString(R.string.ui_error_adding_bookmark), Toast.LENGTH_LONG).show() } else { isBookmarked = true } } },
                    modifier = Modifier.background(color = Color(0xAA000000), shape = RoundedCornerShape(if (LocalConfiguration.current.screenWidthDp >= 600) 9.dp else 6.dp)).wrapContentSize()) {
                    // At widths of 600dp or more, the 36dp icon and 9dp corner radius are used. A
                    // bookmarked page is tinted blue, otherwise white.
                    Icon(painter = painterResource(id = if (LocalConfiguration.current.screenWidthDp >= 600) R.drawable.ic_bookmark_border_white_36dp else R.drawable.ic_bookmark_border_white_24dp), contentDescription = "Bookmark", tint = if (isBookmarked) Color(0xFF00AAEB) else Color.White)
                }
            }
        }
    }
}
