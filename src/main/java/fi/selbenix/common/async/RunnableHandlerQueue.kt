package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.interfaces.RunnableQueue

/**
 * Makes queues that run their runnables on the main thread.
 */
class RunnableHandlerQueue {
    fun newQueue(): RunnableQueue {
        val handler = Handler(Looper.getMainLooper())
        return RunnableQueue { delayMillis, runnable -> handler.postDelayed(runnable, delayMillis) }
    }
}
