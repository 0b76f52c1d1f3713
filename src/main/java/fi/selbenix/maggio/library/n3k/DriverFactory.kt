/*
 * Builds a Driver for one screen by wiring layout, scaling, placement and sizing helpers from a
 * layout specification. The factory holds long-lived services, while each makeDriver call creates
 * fresh formatters, a function environment, a screen layouter, a scaler, a context and shared
 * state. The screen layouter must be made first, because the column position calculator, the
 * rounder and both calculators are built from it. If it is missing, no driver is returned.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.util.StringProvider

@Suppress("LongParameterList")
data class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val eventWriter: EventWriter,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
    val sharedStateStorage: SharedStateStorage,
    val stringProvider: StringProvider
) {
    fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        sdkIntegrations: SDKIntegrations,
        sectionInfo: FeedSectionInfo,
        screenWidth: Double,
        userIsSignedInProvider: UserIsSignedInProvider,
        viewInfo: ViewInfo
    ): Driver? {
        // The formatters and the function environment both take their locale from stringProvider,
        // so they are built with the same locale.
        val formatters = DateFormatters.makeFromLayoutSpec(layoutSpec, stringProvider.getLocale())

        val functionEnvironment =
            LiveFunctionEnvironment(userIsSignedInProvider, stringProvider.getLocale())

        // Make screen layouter
        val screenLayouter = ScreenLayouter.make(
            assetAccess, formatters, functionEnvironment, layoutSpec, log, sectionInfo, viewInfo,
            screenWidth, typefaceMetrics
        )
        // When the spec has no screen layout for this view, viewInfo is logged and null is
        // returned instead of a partly built driver.
        if (screenLayouter == null) {
            log.warn("Couldn't find a screen layout for view", metadata = mapOf("viewInfo" to viewInfo))
            return null
        }

        // Make value scaler
        val scaler = ValueScaler(viewInfo.scale, screenWidth)
        val fonts = Fonts(listOf())
        // The placement calculator gets this context through a lambda, not as a direct argument.
        val context = DefaultContext(
            assetAccess,
            formatters,
            fonts,
            scaler,
            EmptyNamespace,
            typefaceMetrics
        )

        val analytics = Analytics(eventWriter)
        // The same Analytics and SharedState instances are passed to both the placement and size
        // calculators, and SharedState is also handed to the Driver.
        val sharedState = SharedState(sharedStateStorage)
        val columnPositionCalculator = ColumnPositionCalculator(screenLayouter)

        // Make placement calculator
        val placementCalculator = PlacementCalculator(analytics, assetAccess, formatters,
            functionEnvironment, layoutSpec, log, { context }, screenLayouter.makeRounder(),
            scaler, screenLayouter, sdkIntegrations, sharedState, typefaceMetrics)

        // Make size calculator
        val sizeCalculator = SizeCalculator.make(
            analytics, articleDateFormatter, assetAccess, formatters, functionEnvironment, layoutSpec,
            log, scaler, screenLayouter, sharedState, typefaceMetrics, viewInfo, savedArticles,
            sdkIntegrations, stringProvider
        )

        return Driver(
            columnPositionCalculator = columnPositionCalculator,
            log = log,
            placementCalculator = placementCalculator,
            screenLayouter = screenLayouter,
            sharedState = sharedState,
            sizeCalculator = sizeCalculator
        )
    }
}
