package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * Places laid out items on the column grid, on whole device pixels.
 */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
class PlacementCalculator(
    analytics: Analytics,
    assetAccess: AssetAccess,
    formatters: DateFormatters,
    functionEnvironment: FunctionEnvironment,
    layoutSpec: LayoutSpecification,
    log: StylingLog,
    val context: () -> DefaultContext,
    private val rounder: (Double) -> Double,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    sdkIntegrations: SDKIntegrations,
    sharedState: SharedState,
    typefaceMetrics: TypefaceMetrics,
) {
    private val columns = ColumnPositionCalculator(screenLayouter)

    /** The frame of an item [span] columns wide from [column], at [y] and [height] tall. */
    fun place(column: Int, span: Int, y: Double, height: Double): LayoutRect =
        LayoutRect(rounder(columns.x(column)), rounder(y), rounder(columns.width(span)), rounder(height))
}
