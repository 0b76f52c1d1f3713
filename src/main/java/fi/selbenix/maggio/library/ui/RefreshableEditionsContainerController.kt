package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A pull on the container updates the editions feed; the container shows a refresh while any feed
 * update runs. Without editions the pull ends at once.
 */
class RefreshableEditionsContainerController(
    private val refreshableEditionsContainer: RefreshableEditionsContainer,
    coroutineScope: CoroutineScope,
) {
    init {
        refreshableEditionsContainer.setOnRefreshListener {
            val editionsStandalone = Provider.editionsStandalone.get()
            if (editionsStandalone == null) {
                refreshableEditionsContainer.isRefreshing = false
            } else {
                editionsStandalone.updateFeed()
            }
        }
        coroutineScope.launch {
            Provider.editionsStandalone.value()?.updateCycleFlow?.collect {
                refreshableEditionsContainer.isRefreshing = it == EditionsStandalone.UpdateCycleState.UPDATING
            }
        }
    }
}
