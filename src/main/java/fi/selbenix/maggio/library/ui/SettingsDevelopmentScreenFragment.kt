/*
 * Builds a developer-tools screen as a fragment whose inflated layout hosts Compose content
 * listing items from the app config in the user profile. onCreate prepares one JavaScript engine,
 * adding extras from shared state storage and BlueConic when those are available. All items then
 * run their scripts on that same engine. Status items show text their script leaves in the
 * scriptOutput global, and Button items run their script when tapped. A close button pops the
 * fragment back stack.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneViewModel
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig.Item
import fi.selbenix.maggio.library.news.JavaScriptExtras
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.pxToDp
import fi.selbenix.common.utils.CompatUtils

class SettingsDevelopmentScreenFragment : Fragment() {

    /**
     * The engine is created with the fragment, so it exists before onCreate installs extras and is
     * shared by every item's script.
     */
    private val jsEngine = JavaScriptEngine()
    /**
     * Scoped to the activity, so the insets come from the host activity's view model.
     */
    private val insetsViewModel: StandaloneViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When Provider.async is null the extras are skipped without error, and scripts then run
        // without them.
        getSharedStateStorage()?.let { sharedStateStorage ->
            JavaScriptExtras.installExtras(
                jsEngine,
                "SettingsDevelopmentScreenFragment",
                sharedStateStorage
            )
        }
        // requireActivity is safe here because the fragment is already attached in onCreate.
        if (Dependencies.INSTANCE.hasBlueConicAnalytics) {
            JavaScriptExtras.installBlueConic(jsEngine, requireActivity())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings_development_screen, container, false)

        view.findViewById<ComposeView>(R.id.compose_view)?.apply {
            // Ties disposal of the composition to the view tree lifecycle, so it ends with the
            // fragment's view rather than with the fragment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ViewContent()
            }
        }

        return view
    }

    @Composable
    private fun ViewContent() {
        // Reading insets as state makes the padding below recompose whenever the view model
        // publishes new insets.
        val insets = insetsViewModel.insets.collectAsState()

        MaterialTheme {
            // Each vertical padding is the system inset, converted from pixels by pxToDp, plus a
            // fixed 16 dp margin.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = 16.dp,
                        end = 16.dp,
                        top = pxToDp(insets.value.top).dp + 16.dp,
                        bottom = pxToDp(insets.value.bottom).dp + 16.dp
                    )
            ) {
                Column(
                    modifier = Modifier.padding(top = 16.dp)
                ) {
                    Text(
                        text = getString(R.string.ui_development_tools),
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    LazyColumn {
                        // A missing config or item list becomes an empty list, leaving only the
                        // heading and the close button.
                        val items = getConfig()?.items.orEmpty()
                        items(items.size) { index ->
                            ConfigListItem(item = items[index])
                        }
                    }
                }
                // Declared after the Column inside the Box, so it is drawn on top in the top end
                // corner. If no fragment manager is found, the tap does nothing.
                Button(
                    modifier = Modifier.align(Alignment.TopEnd),
                    colors = ButtonColors(
                        containerColor = Color.Blue,
                        contentColor = Color.White,
                        disabledContainerColor = Color.Gray,
                        disabledContentColor = Color.White
                    ),
                    onClick = {
                        CompatUtils.getCompatFragmentManager(this@SettingsDevelopmentScreenFragment)?.popBackStack()
                    }
                ) {
                    Text(text = getString(R.string.ui_close_button))
                }
            }
        }
    }

    @Composable
    internal fun ConfigListItem(item: SettingsDevelopmentScreenConfig.Item) {
        ListItem(
            headlineContent = {
                when (item) {
                    is Item.Status -> {
                        Column {
                            Text(text = item.description, style = MaterialTheme.typography.headlineMedium)
                            item.script?.let {
                                // The script runs again on every recomposition of this row, and a
                                // null result shows as an empty line.
                                Text(text = textFromScript(it) ?: "", style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }

                    is Item.Button -> {
                        Text(text = item.description, style = MaterialTheme.typography.headlineMedium)
                    }
                }
            },
            modifier = if (item is Item.Button) { Modifier.clickable {
                // Catching Throwable means a failing button script only logs a warning instead of
                // crashing the click handler.
                try {
                    jsEngine.evaluate(item.script)
                } catch (e: Throwable) {
                    Log.warn(e)
                }
            } } else { Modifier }
        )
    }

    internal fun getConfig(): SettingsDevelopmentScreenConfig? {
        // Read fresh on each call, and null whenever the app config is absent.
        return Provider.static.userProfile.appConfig?.settingsDevelopmentScreenConfig
    }

    private fun getSharedStateStorage(): SharedStateStorage? {
        return Provider.async?.sharedStateStorage
    }

    /**
     * The value comes only from the scriptOutput global after the script runs. If the script does
     * not set it, any value a previous script left on the shared engine is returned. A non-string
     * value yields null.
     */
    internal fun textFromScript(script: String): String? {
        return try {
            jsEngine.evaluate(script)
            // Scripts hand their result back through the scriptOutput global
            jsEngine.evaluate("scriptOutput") as? String
        } catch (exception: Exception) {
            // Any exception from either evaluation is logged and turned into null, which the
            // caller shows as empty text.
            Log.error(exception)
            null
        }
    }
}
