/*
 * Turns ViewPager page-change callbacks into section-front analytics. Scroll states and offsets
 * are recorded while a page moves. When a page is selected, those states decide whether it was
 * reached with no gesture, a tap or a directional swipe. onPageSelected then reports the screen
 * change, posts a section-front-open event unless it equals the last one posted, signals tab
 * navigation and clears the recorded states. The last posted event sits in the companion object,
 * so every instance shares the duplicate check.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

class LibraryViewPagerEventWriter(
    private val tabConfigurationProvider: TabConfigurationProvider,
) : ViewPager.OnPageChangeListener {

    data class SectionFrontOpenEventInfo(
        val gesture: Gesture,
        val tabIdentifier: String,
        val sectionName: String,
        val analyticsData: String?,
    )

    private val screenTracker: ScreenTracker = Provider.static.screenTracker

    private var previousOffset = 0f
    /**
     * Filled by onPageScrollStateChanged and read only by onPageSelected, which clears it after
     * classifying the gesture.
     */
    private val stateChangeList = mutableListOf<Int>()
    private var swipeType: Gesture = Gesture.NONE

    /**
     * Re-read from Provider.async on each access and may be null, in which case the analytics
     * calls in onPageSelected are skipped.
     */
    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker?
        get() = Provider.async?.previousScreenAnalyticsDataTracker

    private fun postOnSectionFrontOpen(currentEventInfo: SectionFrontOpenEventInfo) {
        if (currentEventInfo == lastUniqueSectionFrontOpenEventInfo) {
            return
        }
        lastUniqueSectionFrontOpenEventInfo = currentEventInfo

        onSectionFrontOpen(
            currentEventInfo.gesture,
            currentEventInfo.tabIdentifier,
            currentEventInfo.sectionName,
            currentEventInfo.analyticsData,
        )
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Only dragging and settling are recorded, so the
        // list holds the non-idle transitions since the last selection.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            stateChangeList.add(state)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Direction comes from whether the offset grows between callbacks: 0.2 then 0.5 gives
        // LEFT_SWIPE, and 0.5 then 0.3 gives RIGHT_SWIPE. An offset of 0 keeps the current
        // swipeType and only resets previousOffset.
        if (positionOffset > 0f) {
            if (previousOffset < positionOffset) {
                swipeType = Gesture.LEFT_SWIPE
            } else {
                swipeType = Gesture.RIGHT_SWIPE
            }
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        val tabConfigArray = tabConfigurationProvider.getCurrentTabConfigurations() ?: return
        // These returns skip the clear at the end, so states recorded before them stay in the list
        // for the next selection.
        if (position >= tabConfigArray.size) {
            return
        }

        val tabConfig = tabConfigArray[position]
        val tabIdentifier = tabConfig.identifier
        val sectionName = tabConfig.name ?: return
        val analyticsData = tabConfig.analyticsData

        // For tab "news" at position 2 the screen name is "FrontSectionPageSelected@news@2".
        screenTracker.currentScreenChanged("FrontSectionPageSelected@$tabIdentifier@$position")
        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(analyticsData)
        previousAnalyticsDataTracker?.setCurrentSectionFrontAnalyticsData(analyticsData)

        // No recorded state is reported as Gesture.NONE, and a single SETTLING state with no drag
        // is reported as a tap. A lone DRAGGING state, or more than two states, posts no
        // section-front event.
        if (stateChangeList.isEmpty()) {
            postOnSectionFrontOpen(
                SectionFrontOpenEventInfo(
                    Gesture.NONE,
                    tabIdentifier,
                    sectionName,
                    analyticsData
                )
            )
        } else if (stateChangeList.size == 1) {
            if (stateChangeList[0] == ViewPager.SCROLL_STATE_SETTLING) {
                postOnSectionFrontOpen(
                    SectionFrontOpenEventInfo(
                        Gesture.TAP,
                        tabIdentifier,
                        sectionName,
                        analyticsData
                    )
                )
            }
        } else if (stateChangeList.size == 2) {
            // Dragging followed by settling is a swipe.
            if (stateChangeList[0] == ViewPager.SCROLL_STATE_DRAGGING
                && stateChangeList[1] == ViewPager.SCROLL_STATE_SETTLING
            ) {
                // swipeType holds the direction last set by onPageScrolled.
                postOnSectionFrontOpen(
                    SectionFrontOpenEventInfo(
                        swipeType,
                        tabIdentifier,
                        sectionName,
                        analyticsData
                    )
                )
            }
        }

        // Runs whether or not a section-front event was posted.
        onDidNavigateToAppTab(tabIdentifier)
        stateChangeList.clear()
    }

    companion object {
        private var lastUniqueSectionFrontOpenEventInfo: SectionFrontOpenEventInfo? = null
    }
}
