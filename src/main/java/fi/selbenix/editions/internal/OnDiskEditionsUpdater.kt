/*
 * Registers with the catalogue at construction and, after each new catalogue, checks the issues
 * folder on the main scope: every edition id on disk that the catalogue no longer lists loses its
 * opening listener and its folder, the removed set is reported, and then the on-disk list is
 * refreshed.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID

/**
 * Each time a new catalogue is in place, deletes the downloaded editions it no longer lists and
 * tells [onEditionUuidRemoved] which (so the reader closes them).
 */
class OnDiskEditionsUpdater(
    private val editionListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
    private val onEditionUuidRemoved: (Set<UUID>) -> Unit,
) {
    init {
        editionListProvider.addUpdateListener { removeEditionsNotInCatalogue() }
    }

    private fun removeEditionsNotInCatalogue() {
        launchWithOuterScope(Scopes.main) {
            // Example: disk holds A and B, the catalogue lists only A, so removed is {B}.
            val removed = onDiskEditionProvider.onDiskEditionIds().filter { editionListProvider.edition(it) == null }.toSet()
            // Nothing to remove skips the callback and the refresh.
            if (removed.isEmpty()) {
                return@launchWithOuterScope
            }
            removed.forEach { id ->
                editionPresenter.issueDownloaderListeners.remove(id)
                downloadedEditionsManager.deleteEdition(id) { }
            }
            onEditionUuidRemoved(removed)
            onDiskEditionProvider.refresh()
        }
    }
}
