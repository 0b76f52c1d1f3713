package fi.selbenix.common

import android.content.Context
import android.os.StatFs
import java.io.File

/**
 * [name] in the app's cache directory, made if missing.
 */
fun cacheDir(context: Context, name: String): File = File(context.cacheDir, name).apply { mkdirs() }

/**
 * 2% of the space of [dir]'s file system, between 5 MB and 50 MB.
 */
fun calculateDiskCacheSize(dir: File): Long {
    val size = try {
        StatFs(dir.absolutePath).let { it.blockCountLong * it.blockSizeLong } / 50
    } catch (e: IllegalArgumentException) {
        0L
    }
    return size.coerceIn(5L * 1024 * 1024, 50L * 1024 * 1024)
}

/**
 * The directory of Picasso's own disk cache, which older versions of the app used.
 */
fun legacyCacheDir(context: Context): File = File(context.cacheDir, "picasso-cache")
