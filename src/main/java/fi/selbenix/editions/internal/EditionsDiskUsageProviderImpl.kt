/*
 * Reports how many bytes downloaded editions take up in the issue cache folder for the configured
 * storage location, either for one edition or for all of them together. Each query measures the
 * folder on the background executor and then posts the result through the main-thread executor, so
 * callbacks arrive there. A missing cache folder or a missing edition gives 0 rather than an
 * error.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(private val context: Context,
                                             private val storageLocation: StorageOption,
                                             private val mainThreadExecutor: Executor,
                                             private val backgroundExecutor: Executor) : EditionsDiskUsageProvider {

    /**
     * Returns the absolute paths of dir's immediate subdirectories. A null or absent folder, or
     * one that cannot be listed, gives an empty list, and plain files are skipped.
     */
    private fun onDiskEditionPaths(dir: File?): List<String> {
        val extracted = dir?.takeIf { it.exists() }?.listFiles()
                ?.filter { it.isDirectory }
                ?.map { it.absolutePath }
        return extracted ?: emptyList()
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val dataCacheDir = DataStorage.issuesCacheDir(context, storageLocation)
            if (dataCacheDir != null) {
                // Matching is by substring, so the first subdirectory whose path contains the
                // edition id's string form is the one measured.
                val targetEditionPath = onDiskEditionPaths(dataCacheDir).find {
                    it.contains(editionId.toString())
                }
                if (targetEditionPath != null) {
                    val size = Helpers.getFolderSize(File(targetEditionPath))
                    mainThreadExecutor.execute {
                        callback(size)
                    }
                } else {
                    mainThreadExecutor.execute {
                        callback(0)
                    }
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val dataCacheDir = DataStorage.issuesCacheDir(context, storageLocation)
            if (dataCacheDir != null) {
                // Measures the whole cache folder in one call instead of adding up the per-edition
                // directories.
                val size = Helpers.getFolderSize(dataCacheDir)
                mainThreadExecutor.execute {
                    callback(size)
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }
}
