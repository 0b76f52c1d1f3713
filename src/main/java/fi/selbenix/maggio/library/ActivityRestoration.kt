package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Starts the app's launcher activity, the launch screen. The intent carries no launcher category,
 * so the launch screen does not take it for a launcher tap on a running task.
 */
fun startLaunchActivity(context: Context) {
    val launchActivity = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
    context.startActivity(Intent().setComponent(launchActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * An activity restored from saved state in a process where the library activity was never shown
 * belongs to a process the system recreated, which has no app instance; the launch screen starts
 * the app again and replaces the task.
 */
fun Activity.startLaunchActivityIfNeeded(savedInstanceState: Bundle?) {
    if (savedInstanceState != null && !HelperProvider.mainActivityShown.isSet()) {
        startLaunchActivity(this)
    }
}
