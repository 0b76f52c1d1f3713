package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.news.NewsArticle

/**
 * Lays out one feed view: the parts made for it by [DriverFactory.makeDriver].
 */
data class Driver(
    val columnPositionCalculator: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sharedState: SharedState,
    val sizeCalculator: SizeCalculator,
) {
    /**
     * Lays [articles] out in feed order on the column grid, below a margin: each is as many
     * columns wide as its style says (at most the grid's), and goes where the content of those
     * columns ends highest, the leftmost of equals; items are a column spacing apart.
     */
    fun layout(articles: List<NewsArticle>): List<LaidOutItem> {
        val columns = screenLayouter.columns
        val contentEnds = DoubleArray(columns) { screenLayouter.margin }
        return articles.map { article ->
            val style = sizeCalculator.style(article)
            val span = style.columns.coerceIn(1, columns)
            val column = (0..columns - span).minBy { first -> (first until first + span).maxOf { contentEnds[it] } }
            val y = (column until column + span).maxOf { contentEnds[it] }
            val content = sizeCalculator.itemContent(article, style, columnPositionCalculator.width(span))
            val frame = placementCalculator.place(column, span, y, content.height)
            (column until column + span).forEach { contentEnds[it] = frame.maxY + screenLayouter.columnSpacing }
            LaidOutItem(article, frame, content, style)
        }
    }

    /**
     * The value of [expression] for [article]'s item: the size calculator's names, and the
     * article's publisher id as "publisherId". Null, with a warning in [log], when it fails.
     */
    fun evaluate(article: NewsArticle, expression: ExpressionTreeNode): Any? {
        val context = placementCalculator.context()
        val namespace = object : EvaluationNamespace {
            override fun get(name: String): Any? =
                if (name == "publisherId") article.publisherId else sizeCalculator.namespace.get(name)
        }
        return try {
            DefaultContext(context.assetAccess, context.formatters, context.fonts, context.scaler, namespace, context.typefaceMetrics)
                .evaluate(expression)
        } catch (error: RunError) {
            log.warn("Couldn't evaluate $expression", metadata = mapOf("error" to error))
            null
        }
    }
}
