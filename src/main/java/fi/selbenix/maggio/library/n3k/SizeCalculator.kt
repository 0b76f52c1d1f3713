/*
 * Measures feed items for layout. style picks an article's ItemStyle, itemContent stacks the
 * item's image and wrapped title, and textSize wraps words with TypefaceMetrics at the text scale
 * from ValueScaler. make builds the calculator from the specification's item styles. Its namespace
 * resolves analytics, sharedState and savedArticles by each one's own name, and resolves
 * "isSignedIn" to the sign-in flag.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.util.StringProvider
import kotlinx.serialization.json.JsonObject

/**
 * Measures laid out text and feed items, and gives layout expressions their names: "analytics",
 * "sharedState", "savedArticles" and "isSignedIn".
 */
class SizeCalculator(
    val namespace: EvaluationNamespace,
    private val scaler: ValueScaler,
    private val typefaceMetrics: TypefaceMetrics,
    private val itemStyles: Map<String, ItemStyle> = emptyMap(),
) {
    /** The specification's item style named by [article]'s list layout style, else "default". */
    fun style(article: NewsArticle): ItemStyle =
        article.layoutStyle?.let { itemStyles[it] } ?: itemStyles[ItemStyle.DEFAULT] ?: ItemStyle()

    /**
     * The parts of [article]'s item, [width] wide in [style]: its list image on top, when it has
     * one, then its title inside the style's padding.
     */
    fun itemContent(article: NewsArticle, style: ItemStyle, width: Double): ItemContent {
        // With no list image URL there is no image area. An aspect ratio of 0, the default, also
        // gives 0 height, so imageFrame becomes null. For example, width 300 with ratio 0.5 gives
        // 150.
        val imageHeight = if (article.listImageUrl != null) width * style.imageAspectRatio else 0.0
        // Padding is taken on both sides, so width 300 with padding 8 wraps the title at 284.
        val titleWidth = width - 2 * style.padding
        val title = textSize(article.title.orEmpty(), Typeface.DEFAULT, style.titleSize, titleWidth)
        // The height sums image, title and both paddings, so 150 + 40 + 16 gives 206. titleSize is
        // stored scaled, which matches the size textSize measured with.
        return ItemContent(
            imageFrame = LayoutRect(0.0, 0.0, width, imageHeight).takeIf { imageHeight > 0 },
            titleFrame = LayoutRect(style.padding, imageHeight + style.padding, titleWidth, title.height),
            titleSize = scaler.scaled(style.titleSize),
            height = imageHeight + title.height + 2 * style.padding,
        )
    }

    /**
     * The size of [text] wrapped at word breaks to [maxWidth], in a font of [fontSize] scaled by
     * the user's text scale.
     */
    fun textSize(text: String, typeface: Typeface, fontSize: Double, maxWidth: Double): LayoutSize {
        val size = scaler.scaled(fontSize)
        var lines = 0
        var widest = 0.0
        // Each newline-separated paragraph starts a new line. Even empty text counts as one line,
        // so it still gets one line height.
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
        // The width is capped at maxWidth even when an overlong word measured wider. The height is
        // the line count times the font's line height.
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
            // A missing or non-object "item_styles" gives no styles, and an entry that is not an
            // object is skipped. In both cases style falls back to "default" or to the ItemStyle
            // defaults.
            val itemStyles = (layoutSpec.json["item_styles"] as? JsonObject).orEmpty()
                .mapNotNull { (name, style) -> (style as? JsonObject)?.let { name to ItemStyle.from(it) } }
                .toMap()
            return SizeCalculator(namespace, scaler, typefaceMetrics, itemStyles)
        }
    }
}
