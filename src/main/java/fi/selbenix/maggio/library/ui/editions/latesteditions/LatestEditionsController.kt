/*
 * Drives the latest-editions screen, which has a main card and two supplement cards. On
 * construction it styles the cards and wires up tap handling. It then subscribes to a
 * LatestEditionsFragmentContentProvider, and each LatestEditionsContent it emits toggles card
 * visibility and refills every LatestEditionsView. All flows are launched in the passed scope, so
 * cancelling that scope stops tap handling and content updates together. EditionsStandalone
 * supplies the tap handler, cover provider and download coordinator shared by all three views.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.view.Gravity
import android.view.View
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

internal class LatestEditionsController(
    private val context: Context,
    private val colorsConfig: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {
    private var contentProvider: LatestEditionsFragmentContentProvider? = null
    private var refreshController: RefreshableEditionsContainerController? = null

    /**
     * setupView runs first so that its GONE defaults cannot overwrite visibility already set by an
     * early content update.
     */
    init {
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        val contentProvider = LatestEditionsFragmentContentProvider(
            config, editionsStandalone, scope,
        )
        this.contentProvider = contentProvider

        // Every emission repaints the whole screen, and collection stops when scope is cancelled.
        contentProvider.contentFlow.onEach { content ->
            updateContent(content)
        }.launchIn(scope)
    }

    private fun setupView() {
        // The tap flows of all three sections are merged into one collector, so a tap in any card
        // reaches the same editionTapHandler.
        arrayOf(
            binding.mainIssuesView,
            binding.secondaryDateIssuesView,
            binding.secondaryIssuesView,
        ).map {
            it.editionTappedFlow
        }.merge().onEach {
            editionsStandalone.editionTapHandler.handleTap(it)
        }.launchIn(scope)

        binding.mainIssuesCardView.background = colorsConfig.mainLatestIssuesBackground
        // Both supplement cards share one background style, which depends on the context; the main
        // card uses a fixed property.
        binding.secondaryDateIssuesCardView.background =
            colorsConfig.getSecondaryLatestIssuesBackground(context)
        binding.secondaryIssuesCardView.background =
            colorsConfig.getSecondaryLatestIssuesBackground(context)

        // Cards start hidden and stay hidden until updateContent sees a non-empty list for them.
        binding.mainIssuesCardView.visibility = View.GONE
        binding.secondaryDateIssuesCardView.visibility = View.GONE
        binding.secondaryIssuesCardView.visibility = View.GONE

        binding.secondaryDateIssuesTitle.text =
            context.getString(R.string.ui_latest_issues_today_supplements_title)
        binding.secondaryIssuesTitle.text =
            context.getString(R.string.ui_latest_issues_supplements_title)

        // Title colours are resolved for the current theme once, here, and not again on each
        // update.
        binding.mainIssuesView.setIssuesTitleColor(
            colorsConfig.mainLatestIssuesIssueTitleColor.colorForCurrentTheme(
                context
            )
        )
        binding.secondaryDateIssuesView.setIssuesTitleColor(
            colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(
                context
            )
        )
        binding.secondaryIssuesView.setIssuesTitleColor(
            colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(
                context
            )
        )

        // The scroll view is attached to the refresh container before
        // RefreshableEditionsContainerController is built on top of it.
        binding.mIssuesRefreshContainer.setScrollView(binding.mLatestIssuesScrollView)
        refreshController =
            RefreshableEditionsContainerController(binding.mIssuesRefreshContainer, scope)
    }

    private fun updateContent(content: LatestEditionsContent) {
        // Nothing here shows the loading indicator again, so it stays hidden after the first
        // content arrives.
        binding.mLoading.visibility = View.GONE

        // Each card is shown only when its list is non-empty. For example, with one main edition,
        // no date-only supplements and three supplements, the main and supplement cards show and
        // the date card stays hidden.
        if (content.main.isEmpty()) {
            binding.mainIssuesCardView.visibility = View.GONE
        } else {
            binding.mainIssuesCardView.visibility = View.VISIBLE
        }

        if (content.secondaryDateOnly.isEmpty()) {
            binding.secondaryDateIssuesCardView.visibility = View.GONE
        } else {
            binding.secondaryDateIssuesCardView.visibility = View.VISIBLE
        }

        if (content.secondary.isEmpty()) {
            binding.secondaryIssuesCardView.visibility = View.GONE
        } else {
            binding.secondaryIssuesCardView.visibility = View.VISIBLE
        }

        // The main list is centred and uses FILL_WIDTH_EXTRA_HEIGHT, while both supplement lists
        // are start-aligned at REDUCED_HEIGHT. Views are updated even when their list is empty and
        // their card is hidden.
        updateLatestEditionView(
            binding.mainIssuesView, content.main, Gravity.CENTER_HORIZONTAL,
            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT,
        )
        updateLatestEditionView(
            binding.secondaryDateIssuesView,
            content.secondaryDateOnly,
            Gravity.START,
            LatestEditionsViewLayoutMode.REDUCED_HEIGHT,
        )
        updateLatestEditionView(
            binding.secondaryIssuesView,
            content.secondary,
            Gravity.START,
            LatestEditionsViewLayoutMode.REDUCED_HEIGHT,
        )
    }

    /**
     * Passes the list and layout choice together with the cover provider, download coordinator and
     * scope, so all three views draw from the same sources.
     */
    private fun updateLatestEditionView(
        latestEditionsView: LatestEditionsView,
        editions: List<Edition>,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
    ) {
        latestEditionsView.update(
            editions,
            editionsStandalone.editions.editionCoverProvider,
            editionsStandalone.downloadCoordinator,
            gravity,
            layoutMode,
            scope,
        )
    }
}
