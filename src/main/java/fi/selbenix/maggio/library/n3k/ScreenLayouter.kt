package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.roundToLong

/**
 * The column grid chosen for one screen width and section: [columns] columns between side
 * margins of [margin], [columnSpacing] apart, in density-independent pixels.
 */
class ScreenLayouter(
    val columns: Int,
    val columnSpacing: Double,
    val margin: Double,
    val screenWidth: Double,
) {
    val columnWidth: Double
        get() = (screenWidth - 2 * margin - (columns - 1) * columnSpacing) / columns

    /** Rounds dp values to whole device pixels, so laid out edges fall on pixels. */
    fun makeRounder(): (Double) -> Double {
        val density = Resources.getSystem().displayMetrics.density.toDouble()
        return { value -> (value * density).roundToLong() / density }
    }

    companion object {
        /**
         * Of the specification's "screen_layouts" (objects with "min_width", "columns",
         * "column_spacing", "margin" and optionally "sections", the section names they are for),
         * the one with the greatest minimum width that fits [screenWidth] and is meant for the
         * section; null when none is.
         */
        @Suppress("LongParameterList", "UNUSED_PARAMETER")
        fun make(
            assetAccess: AssetAccess,
            formatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            sectionInfo: FeedSectionInfo,
            viewInfo: ViewInfo,
            screenWidth: Double,
            typefaceMetrics: TypefaceMetrics,
        ): ScreenLayouter? {
            val layouts = (layoutSpec.json["screen_layouts"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            val layout = layouts
                .filter { it.number("min_width") <= screenWidth }
                .filter { layout ->
                    val sections = layout["sections"] as? JsonArray
                    sections == null || sections.any { it.jsonPrimitive.contentOrNull == sectionInfo.name }
                }
                .maxByOrNull { it.number("min_width") }
                ?: return null
            val columns = (layout["columns"]?.jsonPrimitive?.intOrNull ?: 1).coerceAtLeast(1)
            return ScreenLayouter(columns, layout.number("column_spacing"), layout.number("margin"), screenWidth)
        }

        private fun JsonObject.number(key: String): Double = this[key]?.jsonPrimitive?.doubleOrNull ?: 0.0
    }
}
