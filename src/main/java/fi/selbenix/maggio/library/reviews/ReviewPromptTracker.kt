package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import java.util.Date

/**
 * Keeps in [preferences] what the review prompt is decided on: the dates of the last
 * [maxLaunches] app launches (oldest first), the date of the last prompt, and the count of
 * editions issues read.
 */
class ReviewPromptTracker(
    private val maxLaunches: Int,
    private val preferences: SharedPreferences,
) {
    val appLaunches: List<Date>
        get() = preferences.getString(KEY_APP_LAUNCHES, null)
            ?.split(',')
            ?.mapNotNull { it.toLongOrNull()?.let(::Date) }
            ?: emptyList()

    val lastPromptDate: Date?
        get() = preferences.getLong(KEY_LAST_PROMPT, -1L).takeIf { it >= 0 }?.let(::Date)

    val issuesRead: Int
        get() = preferences.getInt(KEY_ISSUES_READ, 0)

    fun onAppLaunch() {
        val launches = (appLaunches.map { it.time } + System.currentTimeMillis()).takeLast(maxLaunches)
        preferences.edit().putString(KEY_APP_LAUNCHES, launches.joinToString(",")).apply()
    }

    fun onIssueRead() {
        preferences.edit().putInt(KEY_ISSUES_READ, issuesRead + 1).apply()
    }

    fun onPromptRequested() {
        preferences.edit().putLong(KEY_LAST_PROMPT, System.currentTimeMillis()).apply()
    }

    private companion object {
        const val KEY_APP_LAUNCHES = "review_prompt_app_launches"
        const val KEY_LAST_PROMPT = "review_prompt_last_prompt"
        const val KEY_ISSUES_READ = "review_prompt_issues_read"
    }
}
