/*
 * Runs Editions, set up through Richie, against a local BackendServer on the port of the app's
 * configured URL. Before each test the server is given a copy of the default editions data and
 * users, and a token is signed in. The tests page through the catalogue and cache covers;
 * download, open, measure and delete editions; apply a catalogue update that removes a downloaded
 * edition; and refuse a token without rights. A further test has the reader's RuleEngine run an
 * operation. The await helpers turn callback APIs into return values by idling the main looper,
 * and Listener maps download outcomes to strings.
 */
package fi.selbenix.editions

import fi.selbenix.idleMainLooperUntil
import fi.selbenix.signIn
import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import fi.selbenix.Richie
import fi.selbenix.common.Orientation
import fi.selbenix.common.StorageOption
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.Page
import fi.selbenix.editions.reader.model.PageOrientation
import fi.selbenix.editions.reader.rendering.Operation
import fi.selbenix.editions.reader.rendering.RuleEngine
import fi.selbenix.stubs.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Editions against the backend stand-in, serving a copy of stubs/backend/data/editions (app
 * "editions-test") and its users; the token is the stand-in's subscriber's, with rights to every
 * product.
 */
@RunWith(RobolectricTestRunner::class)
class EditionsTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val application: Application = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var server: BackendServer
    /**
     * tokenProvider reads this field on every request, so changing it mid-test changes what later
     * downloads send.
     */
    private var token: String? = null

    private val tokenProvider = object : TokenProvider {
        override val hasToken: Boolean
            get() = token != null

        // Answers at once with the current token, whatever the reason or trigger.
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) =
            completion(token)
    }

    @Before
    fun start() {
        data = temp.newFolder("data")
        File(BackendServer.DEFAULT_DATA_DIR, "editions").copyRecursively(File(data, "editions"))
        File(BackendServer.DEFAULT_DATA_DIR, "users.properties").copyTo(File(data, "users.properties"))
        // The port comes from the app's own config URL string, so the app's requests reach this
        // server without changing its configuration.
        server = BackendServer(URL(application.getString(R.string.richie_editions_appconfig_url)).port, data).apply { start() }
        token = signIn(server, "subscriber@example.com", "subscriber-password")
    }

    @After
    fun stop() {
        server.stop()
        // Clearing the holder keeps one test's Editions instance from reaching the next test.
        EditionsHolder.instance = null
    }

    @Test
    fun pagesThroughTheCatalogueAndCachesCovers() {
        val editions = initializedEditions()
        val provider = editions.editionProvider

        // The last argument makes each page hold two editions. Three editions give pages of two
        // and one, and then an empty list marks the end.
        val paginator = provider.editions(null, null, null, 2)
        assertEquals(listOf(DAILY_15, DAILY_14), await<List<Edition>> { paginator.next(it) }.map { it.id })
        assertEquals(listOf(WEEKLY_12), await<List<Edition>> { paginator.next(it) }.map { it.id })
        assertEquals(emptyList<Edition>(), await<List<Edition>> { paginator.next(it) })
        // Passing "weekly" as the first argument limits the catalogue to that product tag.
        assertEquals(listOf(WEEKLY_12), await<List<Edition>> { provider.editions(listOf("weekly"), null, null, null).next(it) }.map { it.id })
        assertEquals(mapOf("daily" to 2, "weekly" to 1), await<Map<String, Int>> { provider.editionCounts(null, it) })

        // The results are wrapped in Optional because await needs a non-null value, while the
        // edition callback can give null.
        val edition = await<Optional<Edition>> { callback -> provider.edition(DAILY_14) { callback(Optional(it)) } }.value!!
        assertEquals("Selbenix Daily", edition.title)
        assertEquals("daily", edition.productTag)
        assertNull(await<Optional<Edition>> { callback -> provider.edition(OTHER_ORG) { callback(Optional(it)) } }.value)

        val cover = await<Optional<Bitmap>> { callback -> editions.editionCoverProvider.coverBitmap(edition) { callback(Optional(it)) } }
        // The second request succeeds after the server's cover file is deleted, so the bitmap
        // comes from a copy kept on the device.
        assertEquals(60, cover.value!!.width)
        File(data, "editions/covers/daily-2026-12-14.png").delete()
        val cached = await<Optional<Bitmap>> { callback -> editions.editionCoverProvider.coverBitmap(edition) { callback(Optional(it)) } }
        assertEquals(80, cached.value!!.height)
    }

    @Test
    fun downloadsOpensAndDeletesEditionsOfTheTokensRights() {
        val editions = initializedEditions()
        val daily14 = edition(editions, DAILY_14)
        val progress = mutableListOf<Float>()
        val listener = Listener(progress)

        // listener.result is set before the download starts, because the Listener's callbacks call
        // it with !! and would throw if it were still null.
        assertEquals("downloaded", await<String> { listener.result = it; editions.editionPresenter.downloadEdition(daily14, listener) })
        assertEquals(1f, progress.last())
        assertEquals(listOf(DAILY_14), editions.downloadedEditionsProvider.downloadedEditions().map { it.edition.id })
        // DAILY_14 is the only downloaded edition at this point, so its size equals the total.
        val size = await<Long> { editions.editionsDiskUsageProvider.diskUsageByDownloadedEdition(DAILY_14, it) }
        assertTrue(size > 0)
        assertEquals(size, await<Long> { editions.editionsDiskUsageProvider.totalDiskUsageByDownloadedEditionsInBytes(it) })

        // Opening an edition not on disk downloads it first.
        val intent = await<Intent> { callback -> editions.editionPresenter.editionIntent(edition(editions, DAILY_15)) { intent, _ -> callback(intent!!) } }
        assertEquals(IssueDownloader.ACTION_OPEN_EDITION, intent.action)
        assertEquals(DAILY_15.toString(), intent.getStringExtra(IssueDownloader.EXTRA_EDITION_ID))
        assertEquals("daily", intent.getStringExtra("ProductTag"))
        assertTrue(File(intent.getStringExtra(IssueDownloader.EXTRA_EDITION_DIRECTORY)!!, "pages/2.html").isFile)
        assertTrue(editions.downloadedEditionsProvider.isEditionDownloaded(DAILY_15))

        assertTrue(await<Boolean> { editions.downloadedEditionsManager.deleteEdition(DAILY_14, it) })
        assertEquals(listOf(DAILY_15), editions.downloadedEditionsProvider.downloadedEditions().map { it.edition.id })
        assertEquals(0L, await<Long> { editions.editionsDiskUsageProvider.diskUsageByDownloadedEdition(DAILY_14, it) })

        // A catalogue without an edition removes its download and closes it in the reader.
        SQLiteDatabase.openDatabase(File(data, "editions/catalogue/issues.sqlite3").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // Deleting the row from the catalogue database the server reads removes DAILY_15 from
            // the next feed.
            it.execSQL("DELETE FROM editions WHERE id = ?", arrayOf(DAILY_15.toString()))
        }
        assertTrue(await<Boolean> { editions.updateFeed(it) })
        // The folder may still exist when updateFeed answers, so the test waits for it to
        // disappear.
        awaitCondition { !File(intent.getStringExtra(IssueDownloader.EXTRA_EDITION_DIRECTORY)!!).exists() }
        assertEquals(emptyList<DownloadedEdition>(), editions.downloadedEditionsProvider.downloadedEditions())
        // Robolectric's shadow records sent broadcasts; single fails unless exactly one close
        // broadcast was sent.
        val closed = shadowOf(application).broadcastIntents.single { it.action == EditionExternalEventBroadcaster.ACTION_CLOSE_EDITION }
        assertEquals(listOf(DAILY_15.toString()), closed.getStringArrayExtra(EditionExternalEventBroadcaster.EXTRA_EDITION_IDS)!!.toList())

        // The provider now hands out a token without rights, so the next download fails with
        // NoEntitlements and stores nothing.
        token = "someone-else"
        val refused = Listener(mutableListOf())
        assertEquals("failed", await<String> { refused.result = it; editions.editionPresenter.downloadEdition(edition(editions, WEEKLY_12), refused) })
        assertEquals(DownloadInfoException.NoEntitlements, refused.error)
        assertFalse(editions.downloadedEditionsProvider.isEditionDownloaded(WEEKLY_12))
    }

    @Test
    fun readersRuleEngineRunsADownloadingIssuesOperationWhileTheReadIssueHasNoneQueued() {
        val engine = RuleEngine()
        // The issue being read has no operations queued, and "downloading" has been reported as a
        // download in progress.
        engine.setCurrentlyReadingIssue("read")
        engine.downloadBegan("downloading")
        val ran = CountDownLatch(1)
        val page = Page(Issue("downloading", temp.root, false), 0, null, null)
        engine.addOperation(object : Operation(PageOrientation(page, Orientation.PORTRAIT), 0) {
            override fun run() = ran.countDown()
        })
        // run counts the latch down, so waiting up to five seconds shows that the engine ran the
        // operation for the downloading issue.
        assertTrue(ran.await(5, TimeUnit.SECONDS))
    }

    /**
     * As the app creates it: through Richie, which initializes it.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun initializedEditions(): Editions {
        // Richie is started with the app id and internal storage before Editions is requested from
        // it.
        Richie.start("editions-test", application, StorageOption.INTERNAL)
        // Richie.editions is called inside a coroutine, and Unconfined starts that coroutine on
        // the current thread.
        val editions = await<Editions> { callback ->
            GlobalScope.launch(Dispatchers.Unconfined) { callback(Richie.editions(tokenProvider, null, EditionsConfiguration())) }
        }
        // The first feed update loads the catalogue that the tests then query.
        assertTrue(await<Boolean> { editions.updateFeed(it) })
        return editions
    }

    private fun edition(editions: Editions, id: UUID): Edition =
        await<Optional<Edition>> { callback -> editions.editionProvider.edition(id) { callback(Optional(it)) } }.value!!

    /**
     * Lets await carry a null result, since await accepts only non-null values.
     */
    private class Optional<T>(val value: T?)

    /**
     * Collects totalProgress values into progress. Each final callback passes "downloaded",
     * "failed" or "canceled" to result, and a failure also keeps its error.
     */
    private class Listener(private val progress: MutableList<Float>) : DownloadProgressListener {
        var result: ((String) -> Unit)? = null
        var error: Throwable? = null

        override fun editionWillStartDownload(edition: Edition) = Unit

        override fun editionDownloadProgress(edition: Edition, totalProgress: Float, isOpeningSoon: Boolean, downloadedBytes: Long, totalBytes: Long) {
            progress.add(totalProgress)
        }

        override fun editionDidDownload(edition: Edition) = result!!("downloaded")

        override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
            this.error = error
            result!!("failed")
        }

        override fun editionDownloadCanceled(edition: Edition) = result!!("canceled")
    }

    /** Starts the work and idles the main looper until its callback answers, for at most 20 s. */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        // The callback can answer inside start itself, in which case awaitCondition returns
        // without idling.
        start { result = it }
        awaitCondition { result != null }
        return result!!
    }

    private fun awaitCondition(condition: () -> Boolean) {
        idleMainLooperUntil(condition)
        // The condition is checked again after idling, so a wait that gave up fails the test
        // instead of returning early.
        if (!condition()) throw AssertionError("Not done in 20 s")
    }

    /**
     * Ids of editions in the copied data, used to look them up, download them and delete them.
     */
    private companion object {
        val DAILY_14: UUID = UUID.fromString("11111111-1111-4111-8111-111111111111")
        val DAILY_15: UUID = UUID.fromString("22222222-2222-4222-8222-222222222222")
        val WEEKLY_12: UUID = UUID.fromString("33333333-3333-4333-8333-333333333333")
        val OTHER_ORG: UUID = UUID.fromString("44444444-4444-4444-8444-444444444444")
    }
}
