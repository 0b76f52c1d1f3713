package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * How feeds are laid out: the screen layouts to choose from by screen width and section, and the
 * named date formats (SimpleDateFormat patterns) that layouts use.
 */
data class LayoutSpecification(
    @SerializedName("screen_layouts") val screenLayouts: List<ScreenLayoutSpecification>? = null,
    @SerializedName("date_formats") val dateFormats: Map<String, String>? = null,
)

/**
 * A column grid for screens at least [minWidth] dp wide, for the [sections] named (all when null).
 */
data class ScreenLayoutSpecification(
    @SerializedName("min_width") val minWidth: Double = 0.0,
    @SerializedName("columns") val columns: Int = 1,
    @SerializedName("column_spacing") val columnSpacing: Double = 0.0,
    @SerializedName("margin") val margin: Double = 0.0,
    @SerializedName("sections") val sections: List<String>? = null,
)
