package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.AdManager
import fi.selbenix.editions.reader.editions.EditionsAd
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Places the e-paper's ads at reading time: after every [spreadInterval] spreads moved to, the
 * next flight of [slotName] goes in after the spread being read.
 */
class EditionsReaderDynamicAdsViewModelUpdater(
    private val adManager: AdManager,
    private val slotName: String,
    private val spreadInterval: Int,
) {
    /**
     * An ad to show after the spread at afterSpreadIndex.
     */
    data class Insertion(val afterSpreadIndex: Int, val ad: EditionsAd.Dynamic)

    private val mutableViewModelSharedFlow = MutableSharedFlow<Insertion>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val viewModelSharedFlow: SharedFlow<Insertion> = mutableViewModelSharedFlow.asSharedFlow()

    private var movesSinceLastAd = 0

    fun didMoveToSpread(spreadIndex: Int) {
        movesSinceLastAd++
        if (movesSinceLastAd < spreadInterval) return
        val flight = adManager.nextFlightForSlot(slotName) ?: return
        movesSinceLastAd = 0
        mutableViewModelSharedFlow.tryEmit(Insertion(spreadIndex, EditionsAd.Dynamic(flight)))
    }
}
