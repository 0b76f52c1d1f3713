package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.view.RefreshableEditionsContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A pull on the container updates the editions feed; the container shows the refresh while an
 * update cycle runs. Without editions a pull ends at once.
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
            val editionsStandalone = Provider.editionsStandalone.value() ?: return@launch
            editionsStandalone.updateCycleFlow.collect { state ->
                refreshableEditionsContainer.isRefreshing = state == EditionsStandalone.UpdateCycleState.UPDATING
            }
        }
    }
}
