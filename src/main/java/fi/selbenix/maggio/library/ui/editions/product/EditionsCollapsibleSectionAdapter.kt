/*
 * Adapter for one month section of the product grid. Position 0 is always the header, and
 * positions 1 to n hold the section's editions while the section is expanded. The header's click
 * listener flips the expanded flag and rebinds everything; on expanding, it also emits the current
 * section so it can be reloaded. Changes in active downloads trigger partial rebinds that only
 * refresh progress.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * One section of the product grid: its header, and its editions while expanded. A tap on the
 * header expands or collapses it; expanding is published on [sectionExpandedFlow].
 */
internal class EditionsCollapsibleSectionAdapter(
    private val context: Context,
    private val editionCoverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val lifecycleScope: CoroutineScope,
    section: EditionsProductSection,
    initiallyExpanded: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private class HeaderViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    /**
     * Read at every count and bind, so a new value shows after the next notify.
     */
    var sectionModel: EditionsProductSection = section
    private var expanded = initiallyExpanded

    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: Flow<Edition> = mutableEditionTappedFlow

    private val mutableSectionExpandedFlow = MutableSharedFlow<EditionsProductSection>()
    val sectionExpandedFlow: Flow<EditionsProductSection> = mutableSectionExpandedFlow

    init {
        // Each change of active downloads marks items 1 to n as changed with the progress payload,
        // so progress bars redraw without covers being rebound; a collapsed or empty section gets
        // no notification.
        downloadCoordinator.activeDownloadsFlow
            .onEach { if (expanded && sectionModel.editions.isNotEmpty()) notifyItemRangeChanged(1, sectionModel.editions.size, PAYLOAD_PROGRESS) }
            .launchIn(lifecycleScope)
    }

    /**
     * The item count switches between 1 and 1 + n, so the whole list is refreshed.
     */
    fun updateVisibleItems(expanded: Boolean) {
        this.expanded = expanded
        notifyDataSetChanged()
    }

    /**
     * Example: a section with three editions has 4 items when expanded and 1 when collapsed.
     */
    override fun getItemCount(): Int = 1 + if (expanded) sectionModel.editions.size else 0

    override fun getItemViewType(position: Int): Int =
        if (position == 0) EditionsProductFragmentViewType.HEADER.ordinal else EditionsProductFragmentViewType.EDITION.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == EditionsProductFragmentViewType.HEADER.ordinal) {
            HeaderViewHolder(inflater.inflate(R.layout.m_recycler_section_header, parent, false) as TextView)
        } else {
            EditionViewHolder(MRecyclerGridItemIssueBinding.inflate(inflater, parent, false), editionCoverProvider, mutableEditionTappedFlow, lifecycleScope)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (PAYLOAD_PROGRESS in payloads && holder is EditionViewHolder) {
            // position − 1 turns the adapter position into an edition index; a position past the
            // list just returns.
            val edition = sectionModel.editions.getOrNull(position - 1) ?: return
            val download = downloadCoordinator.activeDownloads[edition.id]
            if (download != null) {
                holder.updateDownloadInformation(download)
            } else {
                // Re-binds the holder's existing item view to reach its progress views.
                val binding = MRecyclerGridItemIssueBinding.bind(holder.itemView)
                updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, binding.mPreparingSpinner.root, null)
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.title.text = context.getString(R.string.ui_section_title, sectionModel.title, sectionModel.editions.size)
                // The listener reads expanded after the toggle, so only an expansion is emitted;
                // emit suspends, which is why it is launched in the lifecycle scope.
                holder.title.setOnClickListener {
                    updateVisibleItems(!expanded)
                    if (expanded) lifecycleScope.launch { mutableSectionExpandedFlow.emit(sectionModel) }
                }
            }
            is EditionViewHolder -> {
                val edition = sectionModel.editions[position - 1]
                // Clears whatever the reused holder showed for its earlier edition before binding
                // the new one.
                holder.recycle()
                holder.bind(edition, downloadCoordinator.activeDownloads[edition.id])
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? EditionViewHolder)?.recycle()
    }

    private companion object {
        const val PAYLOAD_PROGRESS = "progress"
    }
}
