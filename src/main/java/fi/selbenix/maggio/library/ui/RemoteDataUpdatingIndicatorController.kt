package fi.selbenix.maggio.library.ui

import android.app.Activity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Shows the refresh indicator while remote data is being updated. The indicator only reports
 * updates, so its pull gesture is off.
 */
class RemoteDataUpdatingIndicatorController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val activity: Activity,
    coordinator: RemoteDataUpdateCoordinator,
) : RemoteDataUpdateCoordinator.Listener {
    init {
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.isRefreshing = coordinator.isUpdatingData
    }

    override fun onUpdatingDataChanged(isUpdating: Boolean) {
        if (activity.isFinishing || activity.isDestroyed) return
        swipeRefreshLayout.isRefreshing = isUpdating
    }
}
