package fi.selbenix.maggio.library.n3k

/**
 * Where the columns of the screen layout lie.
 */
class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {
    fun x(column: Int): Double =
        screenLayouter.margin + column * (screenLayouter.columnWidth + screenLayouter.columnSpacing)

    fun width(span: Int): Double =
        span * screenLayouter.columnWidth + (span - 1) * screenLayouter.columnSpacing
}
