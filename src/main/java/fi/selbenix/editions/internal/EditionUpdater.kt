/*
 * Refreshes the on-disk editions and then updates the database list, one after the other in a
 * coroutine on Scopes.main. If either step throws an Exception, the exception is logged and
 * callback(false) is called. When the refresh fails, the database update is skipped.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) {
    fun updateEditions(callback: (Boolean) -> Unit) {
        Scopes.main.launch {
            try {
                onDiskEditionsProvider.refresh()
                // join waits for the update to finish before success is reported.
                editionsDatabaseListProvider.update().join()
                callback(true)
            } catch (e: Exception) {
                Log.error(e)
                callback(false)
            }
        }
    }
}
