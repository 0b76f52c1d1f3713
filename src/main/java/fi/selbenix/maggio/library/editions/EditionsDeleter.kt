/*
 * Turns the manager's callback-based delete into a suspend function and announces each successful
 * deletion on deletedFlow to any collector.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Deletes downloaded editions and tells which were deleted.
 */
class EditionsDeleter(private val downloadedEditionsManager: DownloadedEditionsManager) {
    /**
     * tryEmit never suspends. With no collector, an emission is simply lost. With eight unread
     * values buffered for a slow collector, further emissions fail and are lost too.
     */
    private val mutableDeletedFlow = MutableSharedFlow<Edition>(extraBufferCapacity = 8)
    val deletedFlow: SharedFlow<Edition> = mutableDeletedFlow.asSharedFlow()

    suspend fun deleteEdition(edition: Edition): Boolean {
        // Suspends until the manager's callback reports whether the edition was deleted; false
        // leaves deletedFlow untouched.
        val deleted = suspendCancellableCoroutine { continuation ->
            downloadedEditionsManager.deleteEdition(edition.id) { continuation.resume(it) }
        }
        if (deleted) mutableDeletedFlow.tryEmit(edition)
        return deleted
    }
}
