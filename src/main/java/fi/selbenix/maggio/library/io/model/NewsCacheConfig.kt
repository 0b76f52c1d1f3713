package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * Whether the user can download the news for offline reading, with an optional explanation for
 * the settings screen.
 */
data class NewsCacheConfig(
    @SerializedName("manual_caching_enabled") val isManualCachingEnabled: Boolean,
    @SerializedName("manual_caching_explanation") val manualCachingExplanation: String?,
)
