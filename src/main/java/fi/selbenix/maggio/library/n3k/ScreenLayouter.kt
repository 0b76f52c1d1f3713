package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayoutSpecification
import kotlin.math.roundToLong

/**
 * The column grid chosen for one screen width and section.
 */
class ScreenLayouter(
    val layout: ScreenLayoutSpecification,
    val screenWidth: Double,
) {
    val columns: Int get() = maxOf(1, layout.columns)

    val columnWidth: Double
        get() = (screenWidth - 2 * layout.margin - (columns - 1) * layout.columnSpacing) / columns

    /** Rounds dp values to whole device pixels, so laid out edges fall on pixels. */
    fun makeRounder(): (Double) -> Double {
        val density = Resources.getSystem().displayMetrics.density.toDouble()
        return { value -> (value * density).roundToLong() / density }
    }

    companion object {
        /**
         * The screen layout with the greatest minimum width that fits [screenWidth] and is meant
         * for the section; null when none is.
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
            val layout = layoutSpec.screenLayouts.orEmpty()
                .filter { it.minWidth <= screenWidth }
                .filter { it.sections == null || sectionInfo.name in it.sections }
                .maxByOrNull { it.minWidth }
                ?: return null
            return ScreenLayouter(layout, screenWidth)
        }
    }
}
