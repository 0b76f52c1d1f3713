/*
 * Single-item adapter for the product's newest edition. It rebinds the item fully when setEdition
 * changes the edition, or when that edition is downloaded or deleted. On each change of active
 * downloads it only refreshes the progress bar. Taps on the cover or the button emit the edition
 * bound at the time, and the delete button runs the deleter in the given scope.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerLatestEditionBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.editions.loadCover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The product's newest edition, large, with its download-or-read button (a tap on it or the cover
 * is published) and, once downloaded, a delete button.
 */
internal class LatestEditionAdapter(
    context: Context,
    private var edition: Edition,
    private val editionCoverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val coroutineScope: CoroutineScope,
    uiConfiguration: UiConfiguration,
    libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val downloadReadButtonTitleProvider: () -> String,
) : RecyclerView.Adapter<LatestEditionAdapter.ViewHolder>(), EditionTapSource {
    class ViewHolder(val binding: MRecyclerLatestEditionBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The cover load in flight; it is cancelled on rebind and on recycle so a late result does
         * not land on this holder.
         */
        var coverLoad: Cancelable? = null
    }

    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: Flow<Edition> = mutableEditionTappedFlow

    init {
        // Every change of active downloads, for any edition, updates item 0 with the progress
        // payload only. Downloaded or deleted events for this edition need a full bind so the
        // delete button changes.
        downloadCoordinator.activeDownloadsFlow.onEach { notifyItemChanged(0, PAYLOAD_PROGRESS) }.launchIn(coroutineScope)
        merge(downloadCoordinator.downloadedFlow, editionsDeleter.deletedFlow)
            .onEach { if (it.id == edition.id) notifyItemChanged(0) }
            .launchIn(coroutineScope)
    }

    fun setEdition(edition: Edition) {
        // An equal edition skips the rebind.
        if (this.edition == edition) return
        this.edition = edition
        notifyItemChanged(0)
    }

    override fun getItemViewType(position: Int): Int = EditionsProductFragmentViewType.LATEST_EDITION.ordinal

    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(MRecyclerLatestEditionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (PAYLOAD_PROGRESS in payloads) {
            updateProgress(holder)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Copied to a local so the listeners emit and delete the edition bound here, even if
        // setEdition replaces the field later.
        val edition = edition
        val binding = holder.binding
        holder.coverLoad?.cancel()
        holder.coverLoad = loadCover(edition, binding.latestEditionImage, editionCoverProvider)
        binding.latestEditionTitle.text = edition.title
        binding.latestEditionReadButton.text = downloadReadButtonTitleProvider()
        val tap = View.OnClickListener { coroutineScope.launch { mutableEditionTappedFlow.emit(edition) } }
        binding.latestEditionReadButton.setOnClickListener(tap)
        binding.latestEditionImage.setOnClickListener(tap)
        // If the standalone or its downloaded-editions provider is not available, the edition
        // counts as not downloaded and the delete button is hidden.
        val downloaded = Provider.editionsStandalone.get()?.editions?.downloadedEditionsProvider?.isEditionDownloaded(edition.id) == true
        binding.latestEditionDeleteButton.visibility = if (downloaded) View.VISIBLE else View.GONE
        binding.latestEditionDeleteButton.setOnClickListener {
            coroutineScope.launch { editionsDeleter.deleteEdition(edition) }
        }
        updateProgress(holder)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        holder.coverLoad?.cancel()
        holder.coverLoad = null
    }

    private fun updateProgress(holder: ViewHolder) {
        // Progress is scaled to the bar's max: a download progress of 0.42 with a max of 100 sets
        // 42. With no active download, the bar is hidden and its value is left as it is.
        val download = downloadCoordinator.activeDownloads[edition.id]
        holder.binding.latestEditionProgress.visibility = if (download == null) View.GONE else View.VISIBLE
        if (download != null) {
            holder.binding.latestEditionProgress.progress = (download.progress * holder.binding.latestEditionProgress.max).toInt()
        }
    }

    private companion object {
        const val PAYLOAD_PROGRESS = "progress"
    }
}
