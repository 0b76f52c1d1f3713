/*
 * Shows a grid of editions for a set of product tags. A content provider emits model updates, and
 * each update either rebuilds the RecyclerView's adapters or patches the existing ones in place.
 * When a model exists, the ConcatAdapter holds one latest-edition adapter followed by one
 * collapsible adapter per model section, and both section scrolling and in-place updates depend on
 * that order. Edition taps from all adapters go to one collector, and section expansions are sent
 * back to the content provider. All collectors run in the lifecycle scope passed to the
 * constructor.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

internal class EditionsProductController internal constructor(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
) {

    /**
     * Set once in setupDataSource and read by the section-expansion collector; a null provider
     * drops expansion events.
     */
    private var contentProvider: EditionsProductFragmentContentProvider? = null
    /**
     * Latest model from the provider; null means there is no content, and the empty view is shown.
     */
    private var model: EditionsProductModel? = null
    /**
     * Replaced on every rebuild, so the span lookup, scrollToId and updateAdapters must read this
     * field each time instead of keeping their own copy.
     */
    private var adapter: ConcatAdapter? = null
    private var refreshController: RefreshableEditionsContainerController? = null
    /**
     * Both jobs are cancelled and relaunched on each rebuild, so only the current adapters' flows
     * are collected.
     */
    private var editionTapJob: Job? = null
    private var sectionExpansionJob: Job? = null
    private val downloadReadButtonTitleProvider =
        DownloadReadButtonTitleProvider(context.resources, editionsStandalone.editions.downloadedEditionsProvider)

    /**
     * setupView runs first so the RecyclerView has its layout manager and an empty adapter before
     * the first content update can arrive.
     */
    init {
        binding.mEmpty.text = context.getString(R.string.ui_issues_empty_text)

        setupView()
        setupDataSource()
    }

    fun scrollToId(uuid: String, completion: (Throwable?) -> Unit) {
        lifecycleScope.launchWithOuterScope {
            val model = model ?: return@launchWithOuterScope
            // An index of 0 is the first section, which comes after the latest-edition adapter; an
            // unknown uuid leaves the scroll position unchanged.
            val index = model.sections.indexOfFirst { it.uuid == uuid }
            if (index == -1) {
                return@launchWithOuterScope
            }

            val adapter = adapter ?: return@launchWithOuterScope
            // A section header is the first item of its section adapter, which follows the latest edition adapter
            val correctPosition = adapter.adapters.take(index + 1).sumOf { it.itemCount }

            val layoutManager = binding.mRecyclerView.layoutManager as? GridLayoutManager ?: return@launchWithOuterScope
            // An offset of 0 puts the section header at the top edge of the list.
            layoutManager.scrollToPositionWithOffset(correctPosition, 0)
            completion(null)
        }
    }

    private fun setupView() {
        setupRecyclerView()

        refreshController = RefreshableEditionsContainerController(
            refreshableEditionsContainer = binding.mIssuesRefreshContainer,
            coroutineScope = lifecycleScope,
        )
    }

    private fun setupRecyclerView() {
        // With view types not isolated, ConcatAdapter passes each nested adapter's view type
        // through unchanged, so the ordinal checks in the span lookup match what the adapters
        // return.
        val adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build())
        this.adapter = adapter
        binding.mRecyclerView.adapter = adapter

        val layoutManager = EditionsGridLayoutManager(context)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter = this@EditionsProductController.adapter
                // Before the first content arrives, the adapter is empty and every position gets
                // one span.
                if (adapter == null || adapter.adapters.isEmpty()) {
                    return 1
                }

                // The latest edition and the section headers fill a whole row, and editions take
                // one cell each. For example, with a span count of 3, editions sit three to a row
                // under a full-width header.
                return when (adapter.getItemViewType(position)) {
                    EditionsProductFragmentViewType.LATEST_EDITION.ordinal -> layoutManager.spanCount
                    EditionsProductFragmentViewType.HEADER.ordinal -> layoutManager.spanCount
                    EditionsProductFragmentViewType.EDITION.ordinal -> 1
                    else -> error("Unknown view type")
                }
            }
        }

        layoutManager.orientation = RecyclerView.VERTICAL
        binding.mRecyclerView.layoutManager = layoutManager
        binding.mRecyclerView.addItemDecoration(EditionsProductFragmentMarginDecoration(layoutManager))
        // Changes in height alone do not cause the item decorations to be recomputed.
        binding.mRecyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // Margins depend on the available width
                if (right - left != oldRight - oldLeft) {
                    binding.mRecyclerView.invalidateItemDecorations()
                }
            }
        })
    }

    private fun setupDataSource() {
        val contentProvider = EditionsProductFragmentContentProvider(
            tags = productTags,
            editionsStandalone = editionsStandalone,
            coroutineScope = lifecycleScope,
            primaryLocale = context.resources.configuration.locales[0],
        )
        // Stored before the collector starts, so expansion events from the first adapters can
        // reach the provider.
        this.contentProvider = contentProvider

        contentProvider.contentFlow
            .onEach { updateContent(it, editionsStandalone) }
            .launchIn(lifecycleScope)
    }

    private fun updateContent(modelUpdate: EditionsProductModelUpdate, editionsStandalone: EditionsStandalone) {
        val model = modelUpdate.model
        this.model = model

        val adapter = adapter
        // A rebuild happens on a New update, before any adapter exists, or when the model is null.
        // A null model builds an empty adapter list, which shows the empty view.
        if (modelUpdate is EditionsProductModelUpdate.New || adapter == null || model == null) {
            createAdapters(
                model = model,
                editionsStandalone = editionsStandalone,
                uiConfiguration = uiConfiguration,
                libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
            )
            return
        }

        updateAdapters(model = model, adapter = adapter)
    }

    private fun createAdapters(
        model: EditionsProductModel?,
        editionsStandalone: EditionsStandalone,
        uiConfiguration: UiConfiguration,
        libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    ) {
        // A non-null model always yields at least the latest-edition adapter, so the list is empty
        // only when there is no model.
        val adapters: List<RecyclerView.Adapter<*>> = when {
            model != null -> {
                val latestEditionAdapter = LatestEditionAdapter(
                    context = context,
                    edition = model.latestEdition,
                    editionCoverProvider = editionsStandalone.editions.editionCoverProvider,
                    downloadCoordinator = editionsStandalone.downloadCoordinator,
                    editionsDeleter = editionsStandalone.editionsDeleter,
                    coroutineScope = lifecycleScope,
                    uiConfiguration = uiConfiguration,
                    libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
                    downloadReadButtonTitleProvider = {
                        downloadReadButtonTitleProvider.buttonTitleForProduct(model.latestEdition)
                    }
                )

                val editionsCollapsibleSectionAdapters = model.sections.mapIndexed { index, section ->
                    EditionsCollapsibleSectionAdapter(
                        context = context,
                        editionCoverProvider = editionsStandalone.editions.editionCoverProvider,
                        downloadCoordinator = editionsStandalone.downloadCoordinator,
                        lifecycleScope = lifecycleScope,
                        section = section,
                        initiallyExpanded = model.sections[index].editions.isEmpty(),
                    )
                }
                listOf(latestEditionAdapter) + editionsCollapsibleSectionAdapters
            }

            else -> emptyList()
        }

        // The loading indicator is hidden on the first update of either kind and stays hidden
        // afterwards.
        binding.mLoading.visibility = View.GONE
        when (adapters.isEmpty()) {
            true -> {
                binding.mRecyclerView.visibility = View.GONE
                binding.mEmpty.visibility = View.VISIBLE
            }

            false -> {
                binding.mRecyclerView.visibility = View.VISIBLE
                binding.mEmpty.visibility = View.GONE
            }
        }

        // Every adapter must be an EditionTapSource, and taps from all of them are handled by one
        // collector, which replaces the previous adapters' collector.
        editionTapJob?.cancel()
        editionTapJob = adapters.map { it as EditionTapSource }
            .map { it.editionTappedFlow }
            .merge()
            .onEach { handleEditionTap(editionsStandalone, it) }
            .launchIn(lifecycleScope)

        // Only the collapsible section adapters report expansion. Their events are merged and
        // passed to the content provider.
        sectionExpansionJob?.cancel()
        sectionExpansionJob = adapters.mapNotNull { it as? EditionsCollapsibleSectionAdapter }
            .map { it.sectionExpandedFlow }
            .merge()
            .onEach { contentProvider?.updateWithExpandedSection(it) }
            .launchIn(lifecycleScope)

        val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
        val concatAdapter = ConcatAdapter(config, adapters)
        // The field is set before the adapter is attached, so the span lookup already sees the new
        // adapter during the next layout.
        adapter = concatAdapter
        binding.mRecyclerView.adapter = concatAdapter
    }

    /**
     * Adapter position 0 is the latest edition, and position n is section n − 1, as built in
     * createAdapters. The update must therefore have at least as many sections as there are
     * section adapters; any extra sections are not shown until the next rebuild.
     */
    private fun updateAdapters(model: EditionsProductModel, adapter: ConcatAdapter) {
        adapter.adapters.forEachIndexed { index, adapter ->
            when (index) {
                0 -> {
                    val latestEditionAdapter = adapter as LatestEditionAdapter
                    latestEditionAdapter.setEdition(model.latestEdition)
                }

                else -> {
                    val collapsibleAdapter = adapter as EditionsCollapsibleSectionAdapter
                    val updatedSection = model.sections[index - 1]
                    // Sections are compared with equals, so unchanged sections are not refreshed.
                    if (collapsibleAdapter.sectionModel != updatedSection) {
                        val currentSectionEmpty = collapsibleAdapter.sectionModel.editions.isEmpty()
                        collapsibleAdapter.sectionModel = updatedSection
                        // The expanded state comes from whether the old section had no editions. A
                        // section that was empty, and so was created expanded, stays expanded when
                        // its editions arrive.
                        collapsibleAdapter.updateVisibleItems(expanded = currentSectionEmpty)
                    }
                }
            }
        }
    }
}
