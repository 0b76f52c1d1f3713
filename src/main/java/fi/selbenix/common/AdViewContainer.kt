package fi.selbenix.common

import android.view.View

/**
 * One ad from an [AdViewProvider]: its view, and the calls that load and show it.
 */
interface AdViewContainer {
    val view: View?

    fun preload(callback: () -> Unit)

    fun load(callback: () -> Unit)

    fun didAppear()

    fun didDisappear()

    fun dispose()
}
