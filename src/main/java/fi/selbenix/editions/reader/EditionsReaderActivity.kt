/*
 * Builds an EditionsReaderModel from the edition folder named by the launching Intent and hands it
 * to the Compose EditionsReader. With it go the reading-progress store, the optional dynamic-ad
 * updater and the host's bookmarks from the configured EditionsReader singleton. The close
 * receiver lives from the start of onCreate to onDestroy, and memory-trim signals reach the
 * Compose tree through onTrimMemoryFlow. An edition that cannot be read, has no pages or has an id
 * that is not a UUID finishes the activity at once.
 */
package fi.selbenix.editions.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.RectF
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsPageModel
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.LegacyArticle
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.analyticsEvent
import fi.selbenix.editions.reader.editions.compose.EditionsReader
import java.io.File
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

/**
 * The reader of a downloaded edition, started by the editions SDK's Intent
 * ([IssueDownloader.ACTION_OPEN_EDITION]). It reads the edition folder: edition.json (title, and
 * optionally "articles", "pages" and the ad pages, "ads": [{"page": index, "slot": ad slot}]) and
 * the page files under pages/. Its events go to the SDK's analytics. It closes when the SDK closes
 * the edition.
 */
class EditionsReaderActivity : ComponentActivity() {
    /**
     * A one-slot buffer that drops the oldest, so tryEmit from onTrimMemory always succeeds and a
     * burst of trims leaves one pending signal.
     */
    private val onTrimMemoryFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var editionId: String? = null

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val ids = intent.getStringArrayExtra(EditionExternalEventBroadcaster.EXTRA_EDITION_IDS).orEmpty()
            // A missing or empty id list closes any edition; editionId is still null before
            // onCreate sets it, so until then only the empty list matches.
            if (ids.isEmpty() || editionId in ids) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the early-exit checks, so onDestroy's unregisterReceiver always has a
        // registration to remove; NOT_EXPORTED keeps other apps' broadcasts out.
        ContextCompat.registerReceiver(
            this,
            closeReceiver,
            IntentFilter(EditionExternalEventBroadcaster.ACTION_CLOSE_EDITION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        val id = intent.getStringExtra(IssueDownloader.EXTRA_EDITION_ID)
        val directory = intent.getStringExtra(IssueDownloader.EXTRA_EDITION_DIRECTORY)?.let(::File)
        // Without a configured EditionsReader the edition still opens, only without static or
        // dynamic ads and bookmarks.
        val reader = runCatching { EditionsReader.getInstance() }.getOrNull()
        val model = if (id != null && directory != null) readModel(id, directory, reader?.adManager) else null
        // The UUID check guards the UUID.fromString call below; an edition with no pages has
        // nothing to show.
        if (model == null || model.pages.isEmpty() || runCatching { UUID.fromString(id) }.isFailure) {
            Log.error("Edition $id at $directory can't be read")
            finish()
            return
        }
        editionId = id
        // Dynamic ads are built only when the appconfig turns them on, with the epaper slot and
        // interval 4.
        val updater = reader
            ?.takeIf { it.editionsReaderConfiguration?.enableDynamicAdPlacementForEpaper == true }
            ?.let { EditionsReaderDynamicAdsViewModelUpdater(it.adManager, DYNAMIC_AD_SLOT, DYNAMIC_AD_SPREAD_INTERVAL) }
        val progressStore = ReadingProgressStore(this)
        val page = intent.getIntExtra(EXTRA_PAGE, 0)
        // EXTRA_PAGE counts from 1 and the store from 0, so Page 5 sets index 4. This happens only
        // on a fresh start, so recreation keeps the page the reader moved to, and 0 or no extra
        // leaves the last read page.
        if (savedInstanceState == null && page > 0) progressStore.setCurrentPageIndex(UUID.fromString(id), page - 1)
        setContent {
            EditionsReader(
                model = model,
                progressStore = progressStore,
                updater = updater,
                gateway = reader?.bookmarksGateway,
                onTrimMemoryFlow = onTrimMemoryFlow,
                onEvent = { EditionsHolder.instance?.analyticsEventWriter?.write(it.analyticsEvent(model.edition.id)) },
                onExit = { finish() },
            )
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        onTrimMemoryFlow.tryEmit(Unit)
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    /**
     * Any exception, such as a link without url or malformed JSON, yields null and the activity
     * finishes; a missing edition.json reads as empty JSON, so the pages then come from the pages
     * folder.
     */
    private fun readModel(id: String, directory: File, adManager: AdManager?): EditionsReaderModel? = try {
        val json = File(directory, "edition.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
        val pageFiles = json.optJSONArray("pages")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
        }
        val pages = if (pageFiles != null) {
            // Page order is the pages array's order, and a page without file gets a null file.
            pageFiles.mapIndexed { index, page ->
                EditionsPageModel(
                    id = "page-$index",
                    pageNumber = index,
                    file = page.optString("file").takeIf { it.isNotEmpty() }?.let { File(directory, it) },
                    links = page.optJSONArray("links")?.let { links ->
                        (0 until links.length()).map { links.getJSONObject(it) }.map {
                            // x, y, width and height become a RectF's edges: x 0.1, y 0.2, width
                            // 0.3, height 0.4 gives left 0.1, top 0.2, right 0.4, bottom 0.6; a
                            // missing number reads as NaN.
                            val left = it.optDouble("x").toFloat()
                            val top = it.optDouble("y").toFloat()
                            EditionsLink(it.getString("url"), RectF(left, top, left + it.optDouble("width").toFloat(), top + it.optDouble("height").toFloat()))
                        }
                    }.orEmpty(),
                    isCrossword = page.optBoolean("crossword"),
                )
            }
        } else {
            // Numeric file names sort by number and the others after them by name: 2.jpg, 10.jpg,
            // 1.jpg and cover.jpg give 1, 2, 10, cover. With no pages folder the list is empty and
            // the activity finishes.
            File(directory, "pages").listFiles().orEmpty()
                .filter { it.isFile }
                .sortedWith(compareBy<File>({ it.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE }, { it.name }))
                .mapIndexed { index, file -> EditionsPageModel(id = "page-$index", pageNumber = index, file = file) }
        }
        val articles = json.optJSONArray("articles")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.map {
                // Missing or empty strings become null, except page, which stays a string and is
                // empty when absent.
                LegacyArticle(
                    title = it.optString("title").ifEmpty { null },
                    kicker = it.optString("kicker").ifEmpty { null },
                    author = it.optString("author").ifEmpty { null },
                    shortDescription = it.optString("description").ifEmpty { null },
                    pageNumber = it.optString("page"),
                    filePaths = it.optJSONArray("files")?.let { files -> (0 until files.length()).map(files::getString) }.orEmpty(),
                )
            }
        }.orEmpty()
        // Each ad page of the edition shows, after the page it names, the next ad of its slot.
        val staticAds = json.optJSONArray("ads")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.mapNotNull { ad ->
                adManager?.nextFlightForSlot(ad.getString("slot"))?.let { flight ->
                    ad.getInt("page") to EditionsAd.Static(null, File(directory, "ads"), flight)
                }
            }.toMap()
        }.orEmpty()
        // A missing title reads as an empty string.
        EditionsReaderModel(LegacyEdition(id, json.optString("title"), articles), pages, staticAds)
    } catch (e: Exception) {
        Log.warn(e)
        null
    }

    companion object {
        /**
         * The page (counted from 1) to open the edition at, instead of the last read one.
         */
        const val EXTRA_PAGE = "Page"
        /**
         * The slot and interval handed to the dynamic-ads updater.
         */
        private const val DYNAMIC_AD_SLOT = "epaper"
        private const val DYNAMIC_AD_SPREAD_INTERVAL = 4
    }
}
