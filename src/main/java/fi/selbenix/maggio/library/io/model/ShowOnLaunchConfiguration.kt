package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A screen shown at launch from the asset pack file [asset]; [triggerJs] decides whether it shows.
 */
data class ShowOnLaunchConfiguration(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("asset") val asset: String,
    @SerializedName("trigger_js") val triggerJs: String?,
    @SerializedName("persist_shown_flag") val shouldPersistShownFlagInPreferences: Boolean,
    @SerializedName("accept_legacy_flag") val acceptLegacyFlag: Boolean,
    @SerializedName("always_display") val alwaysDisplay: Boolean,
)
