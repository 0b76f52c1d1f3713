/*
 * Lays out one cover cell per edition in a horizontal row and keeps each cell's download progress
 * current. Each update call tears down the previous cells and their download collection. It then
 * inflates new cells sized by the layout mode and binds each to an edition holder; all holders
 * share one tap flow. Finally it starts a new collection of active downloads in the caller's
 * scope.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A row of edition covers with their titles and download progress; a tap on a cover is published
 * on [editionTappedFlow].
 */
class LatestEditionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Passed to every holder; with no replay or buffer, a tap emitted while nobody collects
     * editionTappedFlow is not kept.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private var titleColor: Int? = null
    /**
     * Bindings are kept beside holders because the title color and the progress reset both need
     * the cell's views.
     */
    private var holders: List<Pair<EditionViewHolder, MRecyclerGridItemIssueBinding>> = emptyList()
    private var downloadsJob: Job? = null

    init {
        orientation = HORIZONTAL
    }

    /**
     * The color is also stored, so cells created by a later update get it too.
     */
    fun setIssuesTitleColor(color: Int) {
        titleColor = color
        holders.forEach { (_, binding) -> binding.mName.setTextColor(color) }
    }

    fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverBitmapProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        scope: CoroutineScope,
    ) {
        // Cancelled first, so the previous collection stops touching holders that are about to be
        // recycled and removed.
        downloadsJob?.cancel()
        holders.forEach { (holder, _) -> holder.recycle() }
        removeAllViews()
        this.gravity = gravity
        val density = resources.displayMetrics.density
        holders = editions.map { edition ->
            val binding = MRecyclerGridItemIssueBinding.inflate(LayoutInflater.from(context), this, false)
            // Heights are in dp and scaled by density: at density 2 the cover is 600 px tall in
            // wide mode and 300 px in reduced mode.
            val imageHeight = when (layoutMode) {
                LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> 300
                LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> 150
            }
            binding.mImage.layoutParams = binding.mImage.layoutParams.apply { height = (imageHeight * density).toInt() }
            // Wide mode splits the row width evenly, with weight 1 and zero base width; reduced
            // mode gives each cell a fixed 110 dp, which is 220 px at density 2.
            binding.root.layoutParams = when (layoutMode) {
                LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> LayoutParams((110 * density).toInt(), LayoutParams.WRAP_CONTENT)
            }
            titleColor?.let { binding.mName.setTextColor(it) }
            addView(binding.root)
            val holder = EditionViewHolder(binding, coverProvider, mutableEditionTappedFlow, scope)
            // Bound with the edition's current download, if any, so progress shows before the
            // flow's next value arrives.
            holder.bind(edition, downloadCoordinator.activeDownloads[edition.id])
            holder to binding
        }
        downloadsJob = downloadCoordinator.activeDownloadsFlow
            .onEach { downloads ->
                holders.forEach { (holder, binding) ->
                    val download = holder.edition?.let { downloads[it.id] }
                    // Cells with no bound edition, or whose edition has no active download, get
                    // their progress views reset with null.
                    if (download != null) {
                        holder.updateDownloadInformation(download)
                    } else {
                        updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, binding.mPreparingSpinner.root, null)
                    }
                }
            }
            .launchIn(scope)
    }
}
