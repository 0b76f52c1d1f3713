package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.util.StringProvider

/**
 * Measures laid out text, and gives layout expressions their names: "analytics", "sharedState",
 * "savedArticles" and "isSignedIn".
 */
class SizeCalculator(
    val namespace: EvaluationNamespace,
    private val scaler: ValueScaler,
    private val typefaceMetrics: TypefaceMetrics,
) {
    /**
     * The size of [text] wrapped at word breaks to [maxWidth], in a font of [fontSize] scaled by
     * the user's text scale.
     */
    fun textSize(text: String, typeface: Typeface, fontSize: Double, maxWidth: Double): LayoutSize {
        val size = scaler.scaled(fontSize)
        var lines = 0
        var widest = 0.0
        text.split('\n').forEach { paragraph ->
            var line = ""
            paragraph.split(' ').forEach { word ->
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (line.isNotEmpty() && typefaceMetrics.textWidth(candidate, typeface, size) > maxWidth) {
                    widest = maxOf(widest, typefaceMetrics.textWidth(line, typeface, size))
                    lines++
                    line = word
                } else {
                    line = candidate
                }
            }
            widest = maxOf(widest, typefaceMetrics.textWidth(line, typeface, size))
            lines++
        }
        return LayoutSize(minOf(widest, maxWidth), lines * typefaceMetrics.lineHeight(typeface, size))
    }

    companion object {
        @Suppress("LongParameterList", "UNUSED_PARAMETER")
        fun make(
            analytics: Analytics,
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            formatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            sharedState: SharedState,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
            sdkIntegrations: SDKIntegrations,
            stringProvider: StringProvider,
        ): SizeCalculator {
            val namespace = object : EvaluationNamespace {
                override fun get(name: String): Any? = when (name) {
                    analytics.name -> analytics
                    sharedState.name -> sharedState
                    savedArticles.name -> savedArticles
                    "isSignedIn" -> functionEnvironment.isSignedIn
                    else -> null
                }
            }
            return SizeCalculator(namespace, scaler, typefaceMetrics)
        }
    }
}
