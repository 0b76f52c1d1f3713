package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * The SDK's folders under "editions" in the storage chosen: the app's files directory, or the SD
 * card's (null while no SD card is mounted).
 */
internal object DataStorage {
    private fun editionsDir(context: Context, storageOption: StorageOption): File? =
        when (storageOption) {
            StorageOption.INTERNAL -> context.filesDir
            StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)
        }?.let { File(it, "editions") }

    /**
     * Holds the downloaded catalogue database.
     */
    fun catalogDatabaseDir(context: Context, storageOption: StorageOption): File? =
        editionsDir(context, storageOption)?.let { File(it, "catalog") }

    /**
     * Where the JSON catalogue was kept, before the SQLite one.
     */
    fun issuesJsonFile(context: Context, storageOption: StorageOption): File? =
        editionsDir(context, storageOption)?.let { File(it, "issues.json") }

    /**
     * One folder per downloaded edition, named by its id.
     */
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? =
        editionsDir(context, storageOption)?.let { File(it, "issues") }

    /**
     * Editions being downloaded, moved to [issuesCacheDir] once complete.
     */
    fun issuesDownloadDir(context: Context, storageOption: StorageOption): File? =
        editionsDir(context, storageOption)?.let { File(it, "downloading") }

    /**
     * The file store of the downloads (manifests, files by hash, partial files).
     */
    fun fetchDir(context: Context, storageOption: StorageOption): File? =
        editionsDir(context, storageOption)?.let { File(it, "fetch") }
}
