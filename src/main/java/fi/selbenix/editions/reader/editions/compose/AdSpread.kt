/*
 * Displays an ad spread as an Android AdView inside Compose and reports when the ad appears on or
 * leaves the screen. The factory builds and configures the view once and stores it in remembered
 * state. Through that state, the touch filter can forward events to the view and the visibility
 * effect can call it. A position callback compares the view's root x offset with the container
 * width to switch a visibility state. A keyed effect turns each change of that state into an
 * appear or disappear call.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.Ad
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

/**
 * Shows an ad spread as an [AdView] and, when [trackVisibility] is set, reports when the ad
 * appears on or disappears from the screen. Only composed while the layout is in the pages state.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
public fun AdSpread(
    adSpread: EditionsSpreadModel.Ad,
    manager: AdManager = EditionsReader.getInstance().adManager,
    trackVisibility: Boolean = true,
    containerSize: IntSize,
    priority: TouchConnection? = null,
    transition: LayoutTransition,
) {
    // Leaving the pages state removes the AndroidView from composition, which releases the view
    // and drops the remembered state.
    if (transition.state == LayoutTransition.State.Pages) {
        var adView: AdView? by remember { mutableStateOf<AdView?>(null) }
        // Starts as NotShown, so a disappear is never reported before a first appear.
        var visibility: Visibility by remember { mutableStateOf(Visibility.NotShown) }
        // Both objects are rebuilt on each recomposition; the listener's Boolean result is passed
        // to the event to tell the parent whether it may intercept touches.
        val listener: InterceptListener = InterceptListener(LocalContext.current, priority)
        val event: RequestDisallowInterceptTouchEvent = RequestDisallowInterceptTouchEvent()
        AndroidView(
            factory = { context: Context ->
                when (val ad: EditionsAd = adSpread.ad) {
                    is EditionsAd.Dynamic -> {
                        val dynamicAdView: AdView = AdView(context)
                        // A dynamic ad is configured straight from its slot flight.
                        dynamicAdView.configure(ad.slotAdFlight, null)
                        adView = dynamicAdView
                        dynamicAdView
                    }
                    is EditionsAd.Static -> {
                        val staticAdView: AdView = AdView(context)
                        // The ad id wins over the slot flight, and the flight is used only when
                        // there is no id; if the manager finds no ad, the view is left
                        // unconfigured.
                        if (ad.adId != null) {
                            val adFromManager: Ad? = manager.getAd(ad.adId, ad.containerPath)
                            if (adFromManager != null) {
                                staticAdView.configure(adFromManager, null)
                            }
                        } else if (ad.slotAdFlight != null) {
                            staticAdView.configure(ad.slotAdFlight, null)
                        }
                        adView = staticAdView
                        staticAdView
                    }
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .pointerInteropFilter(requestDisallowInterceptTouchEvent = event) { motionEvent: MotionEvent ->
                    event(listener.shouldDisallowTouchIntercept(motionEvent))
                    // Events are forwarded by hand, and returning true consumes every event.
                    adView?.dispatchTouchEvent(motionEvent)
                    true
                }
                .onGloballyPositioned { coordinates: LayoutCoordinates ->
                    // Check that the ad is fully on screen, or fully off screen, within the container width
                    val coordinatesX: Float = coordinates.localToRoot(Offset.Zero).x
                    val coordinatesWidth: Int = coordinates.size.width
                    // With a container 1080 wide and an ad 1080 wide, x = 0 counts as on screen, x
                    // = -540 is neither on nor off, and x = 1100 is off screen.
                    val isOnScreen: Boolean = coordinatesX >= 0 && coordinatesX + coordinatesWidth <= containerSize.width
                    val isOffScreen: Boolean = coordinatesX + coordinatesWidth < 0 || coordinatesX > containerSize.width
                    if (isOnScreen) {
                        visibility = Visibility.Visible
                    } else if (isOffScreen && visibility == Visibility.Visible) {
                        visibility = Visibility.Invisible
                    }
                },
            onRelease = { view -> view.dispose() },
        )
        if (trackVisibility) {
            // Keyed on visibility, the effect runs once per change; NotShown triggers nothing.
            LaunchedEffect(visibility) {
                when (visibility) {
                    Visibility.Visible -> adView?.didAppear()
                    Visibility.Invisible -> adView?.didDisappear()
                    Visibility.NotShown -> {}
                }
            }
        }
    }
}
