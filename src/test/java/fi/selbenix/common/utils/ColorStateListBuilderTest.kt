/*
 * Checks that ColorStateListBuilder keeps states in the order they are added and that a state with
 * no attribute matches anything.
 */
package fi.selbenix.common.utils

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorStateListBuilderTest {

    @Test
    fun firstMatchingStateWinsAndWildcardCatchesTheRest() {
        val colors = ColorStateListBuilder.build {
            addState(android.R.attr.state_enabled, Color.BLUE)
            // Added last, this entry only catches what the enabled state did not; ColorStateList
            // takes the first match, so added first it would hide BLUE.
            addState(color = Color.GRAY)
        }
        assertEquals(Color.BLUE, colors.getColorForState(intArrayOf(android.R.attr.state_enabled), 0))
        assertEquals(Color.GRAY, colors.getColorForState(intArrayOf(), 0))
    }
}
