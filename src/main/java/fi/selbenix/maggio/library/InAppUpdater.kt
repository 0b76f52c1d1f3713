/*
 * Runs Play in-app updates for one activity. checkForUpdates asks the AppUpdateManager for update
 * info, and on the main thread startUpdateIfAvailable picks an immediate or a flexible flow from
 * the update priority and the config thresholds. startUpdate launches that flow. An accepted
 * flexible update then registers an install-state listener, which shows an indefinite snackbar
 * whose action installs the download. onDestroy sets isDestroyed, which blocks later launches and
 * snackbars, and lastFlexibleUpdateShown throttles repeat checks.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R

import java.util.Date

import kotlin.system.exitProcess

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
) {
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Set when a flexible flow is launched, whatever the user then picks, and read by
     * checkForUpdates as a cooldown.
     */
    private var lastFlexibleUpdateShown: Date? = null
    private var isDestroyed: Boolean = false

    fun checkForUpdates() {
        // 20 * 60 * 60 * 1000 is 72,000,000 ms. A flexible prompt shown 19 hours ago blocks the
        // check, but one shown 21 hours ago does not. A null timestamp never blocks, and immediate
        // flows never set it.
        if (
            lastFlexibleUpdateShown?.let { (Date().time - it.time) < 20 * 60 * 60 * 1000 } == true
            || !config.isEnabled
        ) {
            return
        }
        appUpdateManager.appUpdateInfo.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { info: AppUpdateInfo ->
            startUpdateIfAvailable(info)
        }
    }

    @Suppress("ReturnCount")
    private fun startUpdateIfAvailable(info: AppUpdateInfo) {
        // Only UPDATE_AVAILABLE falls through to the priority logic; every other branch returns.
        when (info.updateAvailability()) {
            UpdateAvailability.UPDATE_AVAILABLE -> {}
            // An immediate update already under way is resumed whatever its priority or the
            // thresholds.
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                startUpdate(info, AppUpdateOptions.newBuilder(IMMEDIATE).build())
                return
            }
            UpdateAvailability.UNKNOWN,
            UpdateAvailability.UPDATE_NOT_AVAILABLE -> return
            else -> {
                Log.warn { "Unknown update availability: ${info.updateAvailability()}" }
                return
            }
        }

        var updateOptions: AppUpdateOptions? = null

        val priority = info.updatePriority()
        // Both comparisons are inclusive. With an immediate threshold of 4 and a flexible
        // threshold of 2, priority 5 tries immediate and then flexible, priority 3 tries flexible
        // only, and priority 1 starts nothing.
        val useImmediate = priority >= config.immediateUpdateThreshold
        val useFlexible = priority >= config.flexibleUpdateThreshold

        // If immediate is wanted but not allowed, flexible is the fallback. If no wanted type is
        // allowed, updateOptions stays null.
        if (useImmediate) {
            if (info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(IMMEDIATE).build())) {
                updateOptions = AppUpdateOptions.newBuilder(IMMEDIATE).build()
            } else if (info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(FLEXIBLE).build())) {
                updateOptions = AppUpdateOptions.newBuilder(FLEXIBLE).build()
            }
        } else if (useFlexible && info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(FLEXIBLE).build())) {
            updateOptions = AppUpdateOptions.newBuilder(FLEXIBLE).build()
        }

        // Null means no allowed type met its threshold, so no flow starts.
        updateOptions?.let {
            startUpdate(info, it)
        }
    }

    private fun startUpdate(info: AppUpdateInfo, options: AppUpdateOptions) {
        // Checked on every launch, including the resume of a developer-triggered update.
        if (isDestroyed) {
            return
        }
        if (options.appUpdateType() == FLEXIBLE) {
            lastFlexibleUpdateShown = Date()
        }
        // The result callback runs on the main thread, so exitProcess and monitorFlexibleUpdate
        // are called from there.
        appUpdateManager.startUpdateFlow(info, activity, options).addOnSuccessListener(TaskExecutors.MAIN_THREAD) { result ->
            if (options.appUpdateType() == IMMEDIATE && result == Activity.RESULT_CANCELED) {
                // If the user cancels an immediate update, close the application.
                exitProcess(0)
            } else if (result != Activity.RESULT_OK) {
                Log.warn { "Update failed with result: $result" }
            } else if (options.appUpdateType() == FLEXIBLE) {
                // The user accepted the flexible update; follow its download.
                monitorFlexibleUpdate()
            }
        }
    }

    private fun monitorFlexibleUpdate() {
        val listener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateCompletedNotification()
                }
                // The listener removes itself on any terminal status, so each registration shows
                // the snackbar at most once.
                if (state.installStatus() == InstallStatus.DOWNLOADED ||
                    state.installStatus() == InstallStatus.CANCELED ||
                    state.installStatus() == InstallStatus.FAILED ||
                    state.installStatus() == InstallStatus.INSTALLED
                ) {
                    appUpdateManager.unregisterListener(this)
                }
            }
        }
        // A fresh listener is registered for each accepted flexible flow.
        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) {
            return
        }

        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or its action is tapped.
        // The action installs the downloaded update through completeUpdate.
        val snackbar = Snackbar.make(
            snackbarView,
            activity.getString(R.string.ui_app_update_snackbar_title),
            Snackbar.LENGTH_INDEFINITE,
        ).setAction(activity.getString(R.string.ui_app_update_snackbar_button)) {
            appUpdateManager.completeUpdate()
        }

        snackbar.setActionTextColor(
            ResourcesCompat.getColor(activity.resources, R.color.m_app_update_button_color, null),
        )
        snackbar.show()
    }

    /**
     * Only sets the flag, which startUpdate and showUpdateCompletedNotification read; callbacks
     * already pending still run.
     */
    fun onDestroy() {
        isDestroyed = true
    }

    /**
     * Short aliases for the AppUpdateType constants used by the builders and comparisons.
     */
    private companion object {
        private const val FLEXIBLE = AppUpdateType.FLEXIBLE
        private const val IMMEDIATE = AppUpdateType.IMMEDIATE
    }
}
