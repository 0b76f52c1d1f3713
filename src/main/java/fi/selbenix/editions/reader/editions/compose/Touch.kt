package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Tells whether an ad wants the touches on it even when they move sideways, so the reader does not
 * swipe away from it.
 */
fun interface TouchConnection {
    fun adHasTouchPriority(): Boolean
}

/**
 * Whether an ad spread's touch gesture is kept from the reader's swiping: a gesture that moves
 * vertically beyond the touch slop is the ad's, a sideways one the reader's unless [priority] gives
 * it to the ad.
 */
class InterceptListener(context: Context, private val priority: TouchConnection?) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var adOwnsGesture: Boolean? = null

    fun shouldDisallowTouchIntercept(event: MotionEvent): Boolean {
        val adHasPriority = priority?.adHasTouchPriority() == true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                adOwnsGesture = null
            }
            MotionEvent.ACTION_MOVE -> if (adOwnsGesture == null) {
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                if (maxOf(dx, dy) > touchSlop) {
                    adOwnsGesture = dy > dx || adHasPriority
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val owns = adOwnsGesture ?: adHasPriority
                adOwnsGesture = null
                return owns
            }
        }
        return adOwnsGesture ?: adHasPriority
    }
}

/**
 * Whether an ad is on the screen: not yet shown, shown, or moved off after being shown.
 */
enum class Visibility {
    NotShown,
    Visible,
    Invisible,
}

/**
 * The reader's layout: the swiped spreads or the grid of pages.
 */
class LayoutTransition(val state: State) {
    enum class State {
        Pages,
        Grid,
    }
}

/**
 * A place in the edition: the id of a spread, or of a page in it.
 */
data class Position(val id: String)
