/*
 * The edition list is read again in full from the downloaded-editions provider whenever a download
 * ends, an edition is deleted or the feed updates, and once at start-up. The adapter replaces its
 * list and redraws every item. Taps go through a shared flow to the edition tap handler. A long
 * press finds its edition through the image view's tag and asks for confirmation before deleting
 * it; the deletion then comes back through the deleted flow and reloads the grid.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The downloaded editions, newest first, in a grid: a tap opens one, a long press offers to delete
 * it. The list follows downloads, deletions and feed updates.
 */
internal class DownloadedEditionsController(
    private val context: Context,
    private val binding: FragmentDownloadedEditionsBinding,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {
    /**
     * Has no buffer, so an emit suspends until the collector launched in init takes the tap.
     */
    private val editionTappedFlow = MutableSharedFlow<Edition>()
    private val adapter = Adapter()

    init {
        binding.recyclerView.layoutManager = EditionsGridLayoutManager(context).also { it.orientation = RecyclerView.VERTICAL }
        binding.recyclerView.adapter = adapter
        // The taps are collected in scope, so they stop being handled when scope is cancelled.
        editionTappedFlow.onEach { editionsStandalone.editionTapHandler.handleTap(it) }.launchIn(scope)
        // Every event, whatever its payload, triggers a full reload.
        merge(
            editionsStandalone.downloadCoordinator.downloadedFlow,
            editionsStandalone.editionsDeleter.deletedFlow,
            editionsStandalone.updateFlow,
        ).onEach { reload() }.launchIn(scope)
        // Fills the grid at once, without waiting for the first event.
        reload()
    }

    private fun reload() {
        // A synchronous read of the provider, sorted newest first with the comparator.
        val editions = editionsStandalone.editions.downloadedEditionsProvider.downloadedEditions()
            .map { it.edition }
            .sortedWith(EditionDateDescendingComparator())
        adapter.editions = editions
        // The empty view shows only when no edition is downloaded.
        binding.empty.visibility = if (editions.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun confirmDelete(edition: Edition) {
        AlertDialog.Builder(context)
            .setTitle(edition.title)
            .setPositiveButton(context.getString(R.string.ui_delete_issue_button_title)) { _, _ ->
                scope.launch { editionsStandalone.editionsDeleter.deleteEdition(edition) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private inner class Adapter : RecyclerView.Adapter<EditionViewHolder>() {
        var editions: List<Edition> = emptyList()
            set(value) {
                field = value
                // Every assignment redraws all items, since no item-level change is computed.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditionViewHolder {
            val itemBinding = MRecyclerGridItemIssueBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // The listener is set once per holder and reads the edition from the tag that
            // onBindViewHolder sets, so it follows rebinding. Returning true consumes the long
            // press.
            itemBinding.mImage.setOnLongClickListener { view ->
                (view.tag as? Edition)?.let(::confirmDelete)
                true
            }
            return EditionViewHolder(itemBinding, editionsStandalone.editions.editionCoverProvider, editionTappedFlow, scope)
        }

        override fun onBindViewHolder(holder: EditionViewHolder, position: Int) {
            val edition = editions[position]
            // Sets the tag that the long-press listener reads; it must be set before the item can
            // be pressed.
            holder.itemView.findViewById<View>(R.id.m_image)?.tag = edition
            holder.bind(edition, null)
        }

        override fun onViewRecycled(holder: EditionViewHolder) {
            // Lets the holder release what it holds when its view is recycled.
            holder.recycle()
        }

        override fun getItemCount(): Int = editions.size
    }
}
