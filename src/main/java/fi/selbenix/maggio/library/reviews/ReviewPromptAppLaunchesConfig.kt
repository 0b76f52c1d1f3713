package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

/**
 * A review prompt needs [times] app launches within [periodDays] days.
 */
public data class ReviewPromptAppLaunchesConfig(
    @SerializedName("times") val times: Int,
    @SerializedName("period_days") val periodDays: Int,
)
