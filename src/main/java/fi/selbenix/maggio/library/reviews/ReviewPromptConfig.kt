/*
 * Holds the review-prompt thresholds read by Gson from snake_case keys. ReviewPromptManager
 * compares them against the tracked launches, reads and last prompt date.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

public data class ReviewPromptConfig(
    @SerializedName("minimum_days_between_prompts") val minimumDaysBetweenPrompts: Int,
    @SerializedName("editions_issues_read") val editionsIssuesRead: Int,
    @SerializedName("app_launches") val appLaunches: ReviewPromptAppLaunchesConfig,
    @SerializedName("text_config") val textConfig: ReviewPromptTextConfig
)
