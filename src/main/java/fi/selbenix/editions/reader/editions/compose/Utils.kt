/*
 * Helpers for the reader's Compose screens: two flow collectors that ignore the first distinct
 * value, an analytics orientation mapping built on isPortrait, and geometry for scaling sizes and
 * testing rectangle overlap.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
internal fun <T> Flow<T>.CollectChanges(onCollect: (T) -> Unit) {
    // Plain remember is not keyed on the flow, so if a new flow instance restarts the effect, the
    // flag is already false and that flow's first value is delivered.
    var initialEmission by remember { mutableStateOf(true) }

    val flow = this
    LaunchedEffect(flow) {
        flow
            .distinctUntilChanged()
            .collect {
                // The first value is the current state, not a change.
                if (initialEmission) {
                    initialEmission = false
                } else {
                    onCollect(it)
                }
            }
    }
}

@Composable
internal fun <T> Flow<T>.CollectWithInitialSkip(onCollect: (T) -> Unit) {
    // After recreation the flag comes back as false, so the restarted collection passes its first
    // value straight to onCollect.
    var initialEmission by rememberSaveable { mutableStateOf(true) }

    val flow = this
    LaunchedEffect(flow) {
        flow
            .distinctUntilChanged()
            .collect {
                // The first value is skipped; the flag survives configuration changes.
                if (initialEmission) {
                    initialEmission = false
                } else {
                    onCollect(it)
                }
            }
    }
}

internal fun Configuration.analyticsOrientation(): EditionsReaderOrientation =
    if (isPortrait(this))
        EditionsReaderOrientation.Portrait
    else
        EditionsReaderOrientation.Landscape

internal fun IntSize.fitIn(size: IntSize): IntSize {
    // The smaller scale factor keeps the aspect ratio while fitting both sides. For example,
    // 200x100 into 100x100 gives min(0.5, 1.0) = 0.5 and so 100x50. Smaller sizes are scaled up,
    // and results are truncated.
    val ratio = minOf(
        size.width / width.toDouble(),
        size.height / height.toDouble(),
    )
    return IntSize(
        (width.toDouble() * ratio).toInt(),
        (height.toDouble() * ratio).toInt(),
    )
}

/**
 * The comparisons are strict, so rectangles that only share an edge do not count as intersecting.
 */
internal fun Rect.intersects(other: Rect) =
    this.left < other.right && this.right > other.left && this.top < other.bottom && this.bottom > other.top

/**
 * A square screen is not portrait, so analyticsOrientation reports it as Landscape.
 */
internal fun isPortrait(config: Configuration): Boolean =
    config.screenWidthDp < config.screenHeightDp
