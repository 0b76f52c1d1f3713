/*
 * Stores each edition's cover image as one file in an optional cache folder and reads it back as a
 * bitmap, as raw bytes or as its pixel size. When the folder is null, every read returns null and
 * saves and purges do nothing. Purge runs on the file-system executor and deletes the oldest files
 * first until the folder is back under the size cap, skipping files that the keep-in-cache policy
 * protects.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsCoverCache(private val cacheFolder: File?,
                                  private val fsExecutor: Executor,
                                  private val keepInCachePolicy: KeepInCachePolicy) {

    /**
     * Size cap for purge: 100 MiB, or 104,857,600 bytes. A folder whose files total this much or
     * less is left untouched.
     */
    private val maxSize = 100 * 1024 * 1024

    fun coverForEdition(edition: Edition): Bitmap? {
        val cacheFolder = this.cacheFolder ?: return null
        val cachedImageFile = File(cacheFolder, cacheKeyForEdition(edition))

        if (cachedImageFile.exists()) {
            val options = BitmapFactory.Options()
            // RGB_565 uses two bytes per pixel instead of four, so a decoded cover takes half the
            // memory but has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565

            return BitmapFactory.decodeFile(cachedImageFile.absolutePath, options)
        }

        return null
    }

    fun coverBytesForEdition(edition: Edition): ByteArray? {
        return cacheFolder?.let { File(it, cacheKeyForEdition(edition)).readBytes() }
    }

    fun coverSizeForEdition(edition: Edition): IntSize? {
        val cacheFolder = this.cacheFolder ?: return null
        val cachedImageFile = File(cacheFolder, cacheKeyForEdition(edition))

        if (cachedImageFile.exists()) {
            val options = BitmapFactory.Options()
            // Bounds-only decoding reads just the image header to fill outWidth and outHeight,
            // without allocating pixels. The returned bitmap is ignored.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(cachedImageFile.absolutePath, options)

            // A file that cannot be decoded leaves the dimensions non-positive, so it yields null
            // rather than a zero size.
            if (options.outWidth >= 1 && options.outHeight >= 1) {
                return IntSize(options.outWidth, options.outHeight)
            }
        }

        return null
    }

    fun saveCoverForEdition(edition: Edition, imageBytes: ByteArray) {
        cacheFolder?.let { Helpers.saveBytesToDisk(File(it, cacheKeyForEdition(edition)), imageBytes) }
    }

    fun purge() {
        val cacheFolder = this.cacheFolder ?: return
        // The policy is prepared on the calling thread before the sweep is queued, so it is ready
        // when keepInCache is consulted on the executor.
        keepInCachePolicy.prepare()

        fsExecutor.execute {
            try {
                val files = cacheFolder.listFiles()
                if (files != null) {
                    var filesSize: Long = 0
                    for (f in files) {
                        filesSize += f.length()
                    }

                    if (filesSize > maxSize) {
                        // Oldest files are evicted first
                        files.sortBy {
                            it.lastModified()
                        }

                        // This is the number of bytes still to free. For example, 110 MiB of files
                        // gives 10 MiB, and the loop stops once that much has been deleted.
                        var amountToClean = filesSize - maxSize
                        for (f in files) {
                            if (amountToClean <= 0) {
                                break
                            }

                            val parts = f.name.split("@")
                            // A file whose name does not split into exactly two parts around '@'
                            // is deleted outright.
                            if (parts.size != 2) {
                                Log.error("invalid cache file name: ${f.name}")
                                f.delete()
                                continue
                            }

                            try {
                                // The part before '@' must parse as a UUID. If parsing fails, the
                                // catch below deletes the file.
                                val editionId = UUID.fromString(parts.firstOrNull())
                                // Protected files are skipped and do not reduce amountToClean, so
                                // newer files may be evicted in their place.
                                if (keepInCachePolicy.keepInCache(editionId)) {
                                    continue
                                }
                                amountToClean -= f.length()
                                f.delete()
                            } catch (ex: Exception) {
                                f.delete()
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.error(ex.localizedMessage)
            }
        }
    }
}
