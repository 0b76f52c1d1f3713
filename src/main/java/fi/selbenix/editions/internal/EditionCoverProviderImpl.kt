/*
 * Returns an edition's cover bitmap by first checking the disk cache on the file-system executor.
 * If the cover is missing and the device is online, it downloads the cover into memory, saves the
 * bytes to the cache and reads them back. Every answer is posted to the UI thread through a
 * wrapper that drops it once the returned Cancelable has been invoked. cacheKeyForEdition builds a
 * key from the edition id and a hash of the cover URL.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves covers from [EditionsCoverCache] (in the files directory, "editions/covers"), downloading
 * the missing ones from the edition's cover URL while online.
 */
internal class EditionCoverProviderImpl(
    private val appdataNetworking: AppdataNetworking,
    context: Context,
    private val isInternetConnectionAvailable: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy,
) : EditionCoverProvider {
    private val fsExecutor = ExecutorPool.fsExecutor
    private val cache = EditionsCoverCache(File(context.filesDir, "editions/covers"), fsExecutor, keepInCachePolicy)

    override fun coverBitmap(edition: Edition, callback: (Bitmap?) -> Unit): Cancelable {
        val isCanceled = AtomicBoolean(false)
        // Canceling only suppresses the callback; the cache lookup and any queued download still
        // run to the end.
        val answer = { bitmap: Bitmap? -> UiThreadExecutor.execute { if (!isCanceled.get()) callback(bitmap) } }
        fsExecutor.execute {
            val cached = cache.coverForEdition(edition)
            when {
                cached != null -> answer(cached)
                // With no cached cover and no connection, the answer is null and no download is
                // attempted.
                !isInternetConnectionAvailable() -> answer(null)
                else -> download(edition, answer)
            }
        }
        return Cancelable { isCanceled.set(true) }
    }

    private fun download(edition: Edition, answer: (Bitmap?) -> Unit) {
        val download = appdataNetworking.urlDownloadFactory.downloadToMemory(URL(edition.coverUrl))
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val bytes = download.responseBytes
                // Any status other than 200, including other 2xx codes, counts as failure: the
                // answer is null and nothing is cached.
                if (!success || download.httpStatusCode != 200 || bytes == null) {
                    answer(null)
                    return
                }
                // Saving and re-reading move back onto fsExecutor. The bitmap returned is the one
                // the cache reads back, not one decoded from the raw bytes.
                fsExecutor.execute {
                    cache.saveCoverForEdition(edition, bytes)
                    answer(cache.coverForEdition(edition))
                }
            }
        }
        appdataNetworking.queueDownload(download)
    }

    fun purgeCache() {
        cache.purge()
    }
}

/**
 * The key has the form "<id>@<hex>", so a changed cover URL for the same edition gives a new key.
 * SHA-256 yields 64 hex characters, while the fallback yields 4.
 */
fun cacheKeyForEdition(edition: Edition): String {
    return try {
        val digest = MessageDigest.getInstance("SHA-256").digest(edition.coverUrl.toByteArray())
        val hexDigest = digest.joinToString("") { "%02x".format(it) }
        "${edition.id}@$hexDigest"
    } catch (e: NoSuchAlgorithmException) {
        // Fall back to a Fletcher checksum if SHA-256 is unavailable
        var sum1 = 0
        var sum2 = 0
        for (byte in edition.coverUrl.toByteArray()) {
            // "and 0xff" makes negative bytes unsigned. Example for the bytes 97 and 98: sum1 goes
            // 97 then 195 and sum2 goes 97 then (97+195)%255=37, giving "c325".
            sum1 = (sum1 + (byte.toInt() and 0xff)) % 255
            sum2 = (sum2 + sum1) % 255
        }
        "${edition.id}@${sum1.toString(16).padStart(2, '0')}${sum2.toString(16).padStart(2, '0')}"
    }
}
