package fi.selbenix.maggio.library.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners each time the visible screen changes; [screen] names what is shown now.
 */
class ScreenTracker {
    fun interface Listener {
        fun currentScreenChanged(screen: String)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun currentScreenChanged(screen: String) {
        listeners.forEach { it.currentScreenChanged(screen) }
    }
}
