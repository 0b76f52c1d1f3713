/*
 * Resolves where news data lives on disk for a StorageOption. storageDir picks the app's internal
 * files dir, or a folder named after the package under the SD card files dir, and the NewsCache
 * and maggionews2 paths are built on top of it. newsCacheFile also creates the NewsCache folder
 * and returns null rather than throwing when a step fails, recording breadcrumbs for error
 * reports.
 */
package fi.selbenix.maggio.library

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File

object DataStorage {
  @JvmStatic
  fun newsCacheFile(context: Context, storageOption: StorageOption): File? {
    val storageDir = storageDir(context, storageOption)
    if (storageDir == null) {
      RichieErrorReporting.addBreadcrumb("Could not get general data storage dir")
      return null
    }

    val newsCacheDir = File(storageDir, "NewsCache")
    // mkdirs runs only when the folder is missing; if it fails, null is returned, so callers must
    // cope with having no cache file.
    if (!newsCacheDir.exists() && !newsCacheDir.mkdirs()) {
      Log.error { "Could not create news cache directory" }
      RichieErrorReporting.addBreadcrumb("Could not create news cache directory (path: " +
        "${newsCacheDir.absolutePath}")
      RichieErrorReporting.addBreadcrumb("Free space in storage dir: ${storageDir.freeSpace} " +
        "bytes")
      return null
    }

    return File(newsCacheDir, "newscache.db")
  }

  /**
   * True only when EXTERNAL is selected and sdCardFilesDir gives null.
   */
  fun isUsingSdCardStorageButIsNotAvailable(storageLocation: StorageOption, context: Context): Boolean {
    val isUsingSdCard = storageLocation == StorageOption.EXTERNAL
    val isSdCardUnavailable = StorageOption.sdCardFilesDir(context) == null
    return isUsingSdCard && isSdCardUnavailable
  }

  fun maggioNewsDir(context: Context, storageOption: StorageOption): File? {
    return storageDir(context, storageOption)?.let { File(it, "maggionews2") }
  }

  fun storageDir(context: Context, storageLocation: StorageOption): File? {
    // Any other option maps to null, which newsCacheFile and maggioNewsDir pass on as null.
    return when (storageLocation) {
      StorageOption.INTERNAL -> context.filesDir
      StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)?.let {
        File(it, context.packageName)
      }
      else -> null
    }
  }
}
