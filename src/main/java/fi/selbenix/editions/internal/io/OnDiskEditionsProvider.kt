package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The downloaded editions: the folders, named by edition id, in the issues folder. [editions] is
 * what the last [refresh] found there and in the catalogue (folders the catalogue does not know
 * are left out), newest first.
 */
class OnDiskEditionsProvider(
    private val context: Context,
    private val mainThreadExecutor: Executor,
    private val fsBackgroundExecutor: Executor,
    private val storageLocation: StorageOption,
    private val editionProvider: EditionProvider,
) {
    @Volatile
    var editions: List<Edition> = emptyList()
        private set

    /**
     * The edition's folder, or null when it is not on disk.
     */
    fun editionDirectory(id: UUID): File? =
        DataStorage.issuesCacheDir(context, storageLocation)?.let { File(it, id.toString()) }?.takeIf { it.isDirectory }

    suspend fun onDiskEditionIds(): Set<UUID> = withExecutorContext(fsBackgroundExecutor) {
        DataStorage.issuesCacheDir(context, storageLocation)?.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { runCatching { UUID.fromString(it.name) }.getOrNull() }
            ?.toSet()
            .orEmpty()
    }

    suspend fun refresh() {
        editions = onDiskEditionIds()
            .mapNotNull { id -> suspendCancellableCoroutine<Edition?> { continuation -> editionProvider.edition(id) { continuation.resume(it) } } }
            .sortedByDescending { it.date }
    }

    /**
     * Like [refresh]; [completion] runs on the main thread.
     */
    fun refresh(completion: () -> Unit) {
        launchWithOuterScope(Scopes.main) {
            refresh()
            mainThreadExecutor.execute(completion)
        }
    }
}
