/*
 * Static helpers for screen metrics, resources, files and hashing. The file readers catch errors,
 * log a warning and return null, and the writers log an error and return false, so callers check
 * the result instead of catching.
 */
package fi.selbenix.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.DisplayMetrics
import android.util.TypedValue
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object Helpers {
    @JvmStatic
    fun getDisplayResolution(context: Context): IntSize {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        return IntSize(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * applyDimension multiplies by the display density: 16 dp at density 3.0 gives 48 px.
     */
    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Int): Float = convertDpToPixels(context, dp.toFloat())

    /**
     * Divides by density without rounding: 300 pixels at density 2.0 gives 150 dp.
     */
    @JvmStatic
    fun convertPixelsToDp(context: Context, pixels: Int): Float = pixels / context.resources.displayMetrics.density

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an implicit
     * startActivity can reach.
     */
    @JvmStatic
    fun isIntentAvailable(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    @JvmStatic
    fun loadRawStringResource(context: Context, id: Int): String =
        context.resources.openRawResource(id).bufferedReader().use { it.readText() }

    /**
     * Null when the file can't be read.
     */
    @JvmStatic
    fun loadStringFromDisk(file: File): String? = try {
        // A missing file, a directory or a read error all end here as a logged warning and null.
        file.readText()
    } catch (e: Exception) {
        Log.warn(e)
        null
    }

    /**
     * Null when the file can't be read or holds no JSON object.
     */
    @JvmStatic
    fun loadJsonObject(file: File): JSONObject? = try {
        JSONObject(file.readText())
    } catch (e: Exception) {
        Log.warn(e)
        null
    }

    @JvmStatic
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean = try {
        // Missing parent directories are made first; mkdirs' result is ignored, so a failure there
        // surfaces as the write's exception.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        true
    } catch (e: Exception) {
        Log.error(e)
        false
    }

    @JvmStatic
    fun saveStringToDisk(file: File, string: String): Boolean = saveBytesToDisk(file, string.toByteArray())

    @JvmStatic
    fun copyFile(source: File, destination: File) {
        // Replaces an existing destination; unlike the save helpers, any I/O error propagates to
        // the caller.
        source.copyTo(destination, overwrite = true)
    }

    /**
     * Deletes [directory] and all below it; false if anything stayed.
     */
    @JvmStatic
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()

    /**
     * Sums only regular files at any depth; a missing directory yields 0.
     */
    @JvmStatic
    fun getFolderSize(directory: File): Long = directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * The SHA-256 of the string's UTF-8 bytes, in lower-case hexadecimal.
     */
    @JvmStatic
    fun sha256Hash(string: String): String =
        MessageDigest.getInstance("SHA-256").digest(string.toByteArray()).joinToString("") { "%02x".format(it) }
}
