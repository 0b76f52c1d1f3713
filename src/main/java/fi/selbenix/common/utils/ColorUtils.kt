package fi.selbenix.common.utils

import android.graphics.Color
import androidx.annotation.ColorInt

object ColorUtils {
    /**
     * Brightness as the eye sees it, from 0 (black) to 1 (white).
     */
    fun perceivedBrightness(@ColorInt color: Int): Double =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
}
