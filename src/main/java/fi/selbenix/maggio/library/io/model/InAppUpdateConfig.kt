package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * An update whose Play priority reaches [immediateUpdateThreshold] is immediate; one that reaches
 * only [flexibleUpdateThreshold] is flexible.
 */
data class InAppUpdateConfig(
    @SerializedName("enabled") val isEnabled: Boolean,
    @SerializedName("immediate_update_threshold") val immediateUpdateThreshold: Int,
    @SerializedName("flexible_update_threshold") val flexibleUpdateThreshold: Int,
)
