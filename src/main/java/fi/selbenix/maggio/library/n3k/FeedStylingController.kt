package fi.selbenix.maggio.library.n3k

/**
 * Builds the layout drivers that style a feed's views.
 */
class FeedStylingController(val driverFactory: DriverFactory)

/**
 * Makes a [FeedStylingController] with [factory]; null until the app sets it.
 */
class FeedStylingControllerProvider {
    var factory: (() -> FeedStylingController)? = null

    fun make(): FeedStylingController? = factory?.invoke()
}
