package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper

interface ScheduledRunner {
    fun cancel()
}

/**
 * Runs a function once on the main thread after a delay; a negative delay runs it at once.
 */
class HandlerRunner : ScheduledRunner {
    private val handler = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null

    fun schedule(delayMs: Long, fn: () -> Unit) {
        cancel()
        val runnable = Runnable { fn() }
        this.runnable = runnable
        handler.postDelayed(runnable, delayMs.coerceAtLeast(0L))
    }

    override fun cancel() {
        runnable?.let { handler.removeCallbacks(it) }
        runnable = null
    }
}
