/*
 * Draws the reader's top bar. It shows a centred title taken from the model's edition, in white on
 * a black background, with an optional menu button at the start whose clicks go to the caller's
 * callback.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fi.selbenix.editions.reader.editions.EditionsReaderModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ToolBar(
    modifier: Modifier = Modifier,
    model: EditionsReaderModel,
    showMenuButton: Boolean,
    onMenuClick: () -> Unit = {},
) {
    // The title text and the menu icon share this one tint, so changing it recolours both against
    // the black container.
    val tintColor = Color.White
    CenterAlignedTopAppBar(
        title = { Text(text = model.edition.title, color = tintColor) },
        modifier = modifier,
        navigationIcon = {
            if (showMenuButton) {
                // When showMenuButton is false the navigation slot stays empty and onMenuClick is
                // never called.
                IconButton(onClick = onMenuClick) {
                    Icon(Icons.Filled.Menu, contentDescription = null, tint = tintColor)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
    )
}
