/*
 * Adds lambda-based Handler posting helpers. The top-level postDelayed posts to the calling
 * thread's Looper.
 */
package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log

fun Handler.postDelayed(delayMillis: Long, block: () -> Unit) {
    postDelayed({ block() }, delayMillis)
}

fun postDelayed(delayMillis: Long, block: () -> Unit) = Looper.myLooper()?.let {
    // On a thread without a Looper nothing is scheduled; only a warning is logged.
    Handler(it).postDelayed(delayMillis, block)
} ?: Log.warn { "No looper available" }

fun Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    // The token lets every callback posted with it be cancelled together through
    // removeCallbacksAndMessages(token).
    postAtTime({ block() }, token, uptimeMillis)
}
