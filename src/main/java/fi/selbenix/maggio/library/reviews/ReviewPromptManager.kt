/*
 * Decides when to ask the user to rate the app on the Play Store. Callers invoke
 * opportunityToDisplayPrompt at suitable moments. It checks the cooldown since the last prompt,
 * then how recent the launches are, then the issues read, against ReviewPromptConfig and the
 * counters in ReviewPromptTracker. showPrompt builds the dialog and notifies the tracker.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import java.util.Calendar

public class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    sharedPreferences: SharedPreferences,
    private val appDebugInfoProvider: AppDebugInfoProvider,
) {
    /**
     * Built with twice the configured launch count, while only the last times entries are examined
     * below.
     */
    val tracker = ReviewPromptTracker(
        config.appLaunches.times * 2,
        sharedPreferences
    )

    private fun showPrompt(activity: Context) {
        val onButtonClicked = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val marketIntentUri = Uri.parse("market://details?id=${activity.packageName}")
                    val intent = Intent(Intent.ACTION_VIEW, marketIntentUri)
                    try {
                        // If no app handles market: URIs, this throws, and the dialog is still
                        // dismissed.
                        activity.startActivity(intent, null)
                    } catch (exception: ActivityNotFoundException) {
                        Log.error("Unable to open play store for review")
                    }
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }

        val appName = appDebugInfoProvider.appName
        val textConfig = config.textConfig

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(textConfig.title.replace("{{appname}}", appName, false))
        builder.setMessage(textConfig.message)
        builder.setPositiveButton(textConfig.yesText, onButtonClicked)
        builder.setNegativeButton(textConfig.noText, onButtonClicked)

        try {
            builder.create().show()
            // The tracker is notified only when show() does not throw.
            tracker.onPromptRequested()
        } catch (exception: Exception) {
            Log.error("Error trying to show the review prompt")
        }
    }

    public fun opportunityToDisplayPrompt(activity: Context) {
        // check minimum days between prompts
        tracker.lastPromptDate?.let {
            // For example, with 30 minimum days, a last prompt more recent than 30 days ago
            // returns without prompting.
            val minDaysDate = Calendar.getInstance()
            minDaysDate.add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts)

            if (it.compareTo(minDaysDate.time) > 0) {
                return
            }
        }

        // check app launches config
        var appLaunches = tracker.appLaunches
        if (appLaunches.size > config.appLaunches.times) {
            // Keeps the last times entries. For example, 7 entries with times 5 keep indices 2 to
            // 6, so firstOrNull below looks at index 2.
            appLaunches = appLaunches.subList(appLaunches.size - config.appLaunches.times, appLaunches.size)
        }

        appLaunches.firstOrNull()?.let {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays)

            // Prompts when at least times launches exist and the first kept launch falls within
            // the last periodDays days. This path skips the issues-read check.
            if (appLaunches.size >= config.appLaunches.times && it.compareTo(calendar.time) >= 0) {
                showPrompt(activity)
                return
            }
        }

        // Reached when the launch list is empty, too short or too old.
        if (tracker.issuesRead < config.editionsIssuesRead) {
            return
        }

        showPrompt(activity)
    }
}
