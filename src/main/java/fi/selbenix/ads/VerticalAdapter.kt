/*
 * Shows a fixed list of native views in a RecyclerView, one item per view. Each position is its
 * own view type, so a holder is built directly around the view at that index. Image layers load
 * when a holder is bound and unload when it is recycled.
 */
package fi.selbenix.ads

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Log

internal class VerticalAdapter(private val nativeViews: List<NativeView>) :
    RecyclerView.Adapter<NativeViewHolder>() {

    init {
        Log.verbose { "View count: ${nativeViews.size}" }
    }

    override fun onBindViewHolder(
        holder: NativeViewHolder,
        position: Int,
    ) {
        Log.verbose { "Position: $position" }
        holder.nativeView.loadImageLayers()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NativeViewHolder {
        Log.verbose { "Creating view holder for position: $viewType" }
        return NativeViewHolder(nativeViews[viewType])
    }

    override fun onViewRecycled(holder: NativeViewHolder) {
        // Frees image memory; binding the holder again reloads the layers.
        holder.nativeView.unloadImageLayers()
    }

    override fun getItemCount(): Int = nativeViews.size

    /**
     * The view type equals the position, for example position 3 becomes type 3 and then
     * nativeViews[3], so holders are never shared between positions.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        Log.verbose { "" }
        // Refresh so the attached recycler view shows the current native views
        notifyDataSetChanged()
    }
}
