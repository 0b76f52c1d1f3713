/*
 * Full-screen activity that shows one block of selectable, scrolling text with a close button.
 * Callers build the Intent with createIntent, which stores a TextContent under a private extra
 * key. onCreate reads it back and finishes at once if it is missing. Otherwise it turns it into a
 * string inside setContent. A raw string is shown as it is. A resource id is loaded through
 * Helpers.loadRawStringResource, and a null result is shown as empty text.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.standalone.R

class TextDisplayActivity : OrientationControlActivity() {
    @Composable
    private fun TextDisplayContent(text: String) {
        val scrollState = rememberScrollState()
        Scaffold { innerPadding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, end = 8.dp),
            ) {
                SelectionContainer {
                    Column(
                        Modifier
                            .verticalScroll(scrollState)
                            .fillMaxWidth(),
                    ) {
                        // The 56 dp added to the top inset keeps the first lines below the close
                        // button, which sits 8 dp below the inset in the top-right corner of the
                        // same Box.
                        Text(text, Modifier.fillMaxWidth().padding(top = innerPadding.calculateTopPadding() + 56.dp))
                    }
                }
                // Declared after the text column, so it is drawn on top of the text.
                Button(
                    onClick = { finish() },
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = innerPadding.calculateTopPadding() + 8.dp),
                ) {
                    Text(getString(R.string.ui_close_button))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(savedInstanceState)
        super.onCreate(savedInstanceState)

        hideActionBar()

        // From API 33 the typed overload is used. Older versions use the deprecated untyped call
        // with a safe cast, so a value of another type gives null.
        val textContent: TextContent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_CONTENT_TEXT, TextContent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(EXTRA_CONTENT_TEXT) as? TextContent
            }

        // Null covers both a missing extra and one of the wrong type; the activity closes without
        // drawing anything.
        if (textContent == null) {
            finish()
            return
        }

        setContent {
            val text: String? =
                when (textContent) {
                    is TextContent.RawString -> textContent.text
                    is TextContent.StringResource -> {
                        Helpers.loadRawStringResource(this, textContent.id)
                    }
                }

            TextDisplayContent(text.orEmpty()) // TODO: error handling?
        }
    }

    companion object {
        /**
         * createIntent and onCreate must both use this key.
         */
        private const val EXTRA_CONTENT_TEXT = "textcontent"

        fun createIntent(
            context: Context,
            text: TextContent,
        ): Intent =
            Intent(context, TextDisplayActivity::class.java).apply {
                putExtra(EXTRA_CONTENT_TEXT, text)
            }
    }
}
