package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A grid with as many columns of at least [MIN_COLUMN_WIDTH_DP] as the screen's width takes, two
 * at least.
 */
internal class EditionsGridLayoutManager(context: Context) : GridLayoutManager(context, spanCount(context)) {
    private companion object {
        const val MIN_COLUMN_WIDTH_DP = 140

        fun spanCount(context: Context): Int =
            (context.resources.configuration.screenWidthDp / MIN_COLUMN_WIDTH_DP).coerceAtLeast(2)
    }
}
