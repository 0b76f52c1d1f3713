/*
 * Callers bracket each update with onStartedUpdatingData and onFinishedUpdatingData from any
 * thread. A counter guarded by the instance lock decides when the state flips, and every listener
 * call is posted to the main looper. Registration posts the current state at once.
 */
package fi.selbenix.maggio.library.ui

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Counts the remote data updates under way and tells listeners, on the main thread, when the
 * first starts and when the last finishes.
 */
class RemoteDataUpdateCoordinator {
    interface Listener {
        fun onUpdatingDataChanged(isUpdating: Boolean)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var activeUpdates = 0

    val isUpdatingData: Boolean
        @Synchronized get() = activeUpdates > 0

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
        // The state is read before posting, so the new listener first gets the state at the time
        // it registered; later changes are posted behind it on the same queue.
        val updating = isUpdatingData
        mainHandler.post { listener.onUpdatingDataChanged(updating) }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun onStartedUpdatingData() {
        // Only the step from 0 to 1 notifies. Two overlapping starts count 1 and then 2, and only
        // the first sends true.
        val started = synchronized(this) { ++activeUpdates == 1 }
        if (started) notifyListeners(true)
    }

    fun onFinishedUpdatingData() {
        val finished = synchronized(this) {
            // A finish with no update counted returns at once, so the counter never goes below
            // zero and nothing is sent.
            if (activeUpdates == 0) return
            --activeUpdates == 0
        }
        if (finished) notifyListeners(false)
    }

    private fun notifyListeners(isUpdating: Boolean) {
        mainHandler.post { listeners.forEach { it.onUpdatingDataChanged(isUpdating) } }
    }
}
