/*
 * Writes a feed.json naming one asset into the folder the BackendServer serves, and builds the
 * manager on that feed URL with a download factory that wraps the real one. The wrapper forwards
 * every call and records the HTTP status of each in-memory fetch in feedStatuses. The manager runs
 * its coroutines on Dispatchers.Unconfined, and the tests read assets through assetFile, waited on
 * with awaitWithMainLooper. Each test starts its own server, which stop() ends afterwards.
 */
package fi.selbenix.maggio.library.articleassets

import android.app.Application
import fi.selbenix.awaitWithMainLooper
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.UrlAsyncFactoryInterface
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.stubs.backend.BackendServer
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs the manager against the backend stand-in serving an asset feed of one asset from a data
 * folder of its own.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleAssetsManagerTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val dataDir = File(application.filesDir, "backend")
    private val server = BackendServer(0, dataDir).apply { start() }
    private val asset = ArticleAsset("a.js", URL("${server.baseUrl()}assets/a.js"))
    private val feedStatuses = mutableListOf<Int>()
    /**
     * Only makeMemory calls are recorded, and the refresh test's expected list shows that these
     * are the feed fetches.
     */
    private val downloads = UrlAsyncFactory(AppdataNetworkingImpl(application)).let { factory ->
        object : UrlAsyncFactoryInterface by factory {
            override suspend fun makeMemory(request: UrlDownloadRequest) =
                factory.makeMemory(request).also { feedStatuses += it.statusCode }
        }
    }
    private val manager = ArticleAssetsManager(URL("${server.baseUrl()}feed.json"),
        File(application.filesDir, "article-assets"), downloads, CoroutineScope(Dispatchers.Unconfined))

    init {
        File(dataDir, "assets").mkdirs()
        File(dataDir, "feed.json").writeText("""{"app-assets":[{"local_name":"app-assets/a.js","remote_url":"${asset.remoteUrl}"}]}""")
    }

    @After
    fun stop() = server.stop()

    @Test
    fun feedsAndAssetsEncodeToJsonStringsThatDecodeBack() {
        val json = JsonSerialization.default
        assertEquals("""{"local_name":"a.js","remote_url":"${asset.remoteUrl}"}""", json.encodeToString(ArticleAsset.serializer(), asset))
        val feed = Feed(listOf(asset))
        assertEquals(feed, json.decodeFromString(Feed.serializer(), json.encodeToString(Feed.serializer(), feed)))
    }

    @Test
    fun anUnchangedFeedKeepsItsEtagSoEachRefreshAsksWithIt() {
        File(dataDir, "assets/a.js").writeText("asset")
        // This first lookup fetches the feed (status 200) and then the asset file.
        assertEquals("asset", awaitWithMainLooper { manager.assetFile("a.js") }?.readText())
        repeat(2) {
            manager.startRefresh()
            // A name the feed doesn't have waits for the running refresh.
            awaitWithMainLooper { manager.assetFile("b.js") }
        }
        // One initial fetch answered 200, then one per refresh answered 304, because the stored
        // ETag is sent back and the feed is unchanged.
        assertEquals(listOf(200, 304, 304), feedStatuses)
    }

    @Test
    fun aResumedDownloadThatFailsIsNotStoredAsTheAsset() {
        // The server folder has no assets/a.js in this test, so resuming from the partial "part"
        // file fails, and assetFile gives null instead of the partial file.
        manager.resumeFile(asset)!!.apply { parentFile!!.mkdirs() }.writeText("part")
        assertNull(awaitWithMainLooper { manager.assetFile("a.js") })
    }
}
