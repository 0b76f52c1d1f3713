package fi.selbenix.maggio.library.n3k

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
)
