package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of 8dp around the grid's cells; rows that fill the width (the latest edition, section
 * headers) get only the vertical gap.
 */
internal class EditionsProductFragmentMarginDecoration(
    private val layoutManager: GridLayoutManager,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val gap = (8 * view.resources.displayMetrics.density).toInt()
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val spanCount = layoutManager.spanCount
        val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
        outRect.top = gap / 2
        outRect.bottom = gap / 2
        if (spanSize >= spanCount) return
        val column = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
        outRect.left = gap - column * gap / spanCount
        outRect.right = (column + 1) * gap / spanCount
    }
}
