package fi.selbenix.maggio.library.news

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.maggio.library.n3k.Driver
import fi.selbenix.maggio.library.n3k.FeedSectionInfo
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LaidOutItem
import fi.selbenix.maggio.library.n3k.SDKIntegrations
import fi.selbenix.maggio.library.n3k.StylingLog
import fi.selbenix.maggio.library.n3k.UserIsSignedInProvider
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.dpToPixels
import java.util.concurrent.Executors

/**
 * Shows a feed in [container] as the n3k engine lays it out: the layout runs on the controller's
 * own queue, with a driver that [feedStylingController] makes for the section and the screen
 * width, and the items' views, from [viewProvider], go where it puts them. The impression beacons
 * of each article are requested through [impressionBeaconPoster] the first time it shows.
 */
class News3000ListController(
    private val container: ViewGroup,
    private val feedStylingController: FeedStylingController,
    private val viewProvider: News3000LayoutViewProvider,
    private val sectionInfo: FeedSectionInfo,
    private val viewInfo: ViewInfo,
    private val impressionBeaconPoster: ImpressionBeaconPoster,
) {
    private val queue = Executors.newSingleThreadExecutor()
    private val shownArticleIds = mutableSetOf<String>()
    private val mainThread = Handler(Looper.getMainLooper())

    /** Lays [feed] out with [layoutSpec] and then shows it; with no screen layout, nothing shows. */
    fun show(feed: NewsFeed, layoutSpec: LayoutSpecification) {
        val screenWidth = container.resources.configuration.screenWidthDp.toDouble()
        queue.execute {
            val driver = feedStylingController.driverFactory.makeDriver(
                assetAccess, layoutSpec, log, sdkIntegrations, sectionInfo, screenWidth, userIsSignedIn, viewInfo
            ) ?: return@execute
            val items = driver.layout(feed.articles)
            mainThread.post { showItems(items, driver) }
        }
    }

    fun dispose() {
        queue.shutdownNow()
        viewProvider.clear()
    }

    private fun showItems(items: List<LaidOutItem>, driver: Driver) {
        if (queue.isShutdown) return
        viewProvider.clear()
        container.removeAllViews()
        items.forEach { item -> container.addView(viewProvider.view(item, driver), item.frame.layoutParams()) }
        container.minimumHeight = dpToPixels(items.maxOfOrNull { it.frame.maxY } ?: 0.0).toInt()
        items.filter { shownArticleIds.add(it.article.publisherId) }.forEach { it.article.impressionBeacons?.forEach(impressionBeaconPoster::post) }
    }

    private companion object {
        val assetAccess = AssetAccess { name -> Provider.static.assetPackProvider.assetPack?.getFile(name) }
        val log = object : StylingLog {
            override fun warn(message: String, metadata: Map<String, Any?>) = Log.warn("$message $metadata")
        }
        val sdkIntegrations = object : SDKIntegrations {}
        val userIsSignedIn = UserIsSignedInProvider { Provider.async?.loginStateProvider?.isUserLoggedIn == true }
    }
}
