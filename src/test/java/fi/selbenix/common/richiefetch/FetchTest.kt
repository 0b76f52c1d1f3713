/*
 * Tests Fetch, which downloads the files a JSON manifest lists into a destination folder, checks
 * each one against its sha256, and can take a file it already holds from disk by hash. The test
 * networking runs every URLDownload over HttpURLConnection on one background thread and reports
 * completion on the main looper. serve and writeManifest put content into the server's data
 * folder, and download starts a fetch and idles until the delegate's onComplete. The cases cover
 * success with progress and reuse across instances, a hash mismatch, a missing file, and resuming
 * a partial file.
 */
package fi.selbenix.common.richiefetch

import fi.selbenix.idleMainLooperUntil
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.UrlDownloadFactory
import fi.selbenix.stubs.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class FetchTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var data: File
    private lateinit var server: BackendServer

    /** Runs each download on a plain HttpURLConnection, answering on the main thread. */
    private val networking = object : AppdataNetworking {
        // A single-thread executor runs the queued downloads one at a time, in the order they were
        // queued.
        private val executor = Executors.newSingleThreadExecutor()
        private val mainHandler = Handler(Looper.getMainLooper())
        override val urlDownloadFactory = UrlDownloadFactory()

        override fun queueDownload(download: URLDownload) {
            executor.execute {
                // The outcome is decided by whether execute threw: success is true only when no
                // exception was caught.
                val exception = runCatching { download.execute { it.openConnection() as HttpURLConnection } }.exceptionOrNull()
                // The listener is posted to the main looper, which is the looper the download
                // helper idles, so completions arrive only while it waits.
                mainHandler.post { download.listener?.onCompletion(download, exception == null, exception as? Exception) }
            }
        }
    }

    @Before
    fun startServer() {
        data = temp.newFolder("data")
        server = BackendServer(0, data).apply { start() }
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun downloadsTheListedFilesAndKeepsThemForLaterDownloads() {
        serve("shared/b.txt", "second file")
        // a.html is listed by a relative url that resolves next to the manifest under issue/, and
        // b.txt by an absolute url under shared/. Each name becomes the path inside the
        // destination, so img/b.txt lands at first/img/b.txt.
        writeManifest("issue/manifest.json", file("a.html", "a.html", "<p>first</p>"), file("img/b.txt", "${server.baseUrl()}shared/b.txt", "second file"))
        serve("issue/a.html", "<p>first</p>")
        val base = File(temp.root, "base")
        val progress = mutableListOf<Int>()

        assertEquals(true, download(Fetch(base, File(temp.root, "tmp"), networking), "issue/manifest.json", "first", progress))
        assertEquals("<p>first</p>", File(temp.root, "first/a.html").readText())
        assertEquals("second file", File(temp.root, "first/img/b.txt").readText())
        // onProgress reports the completed-file count once per file: 1 after the first file and 2
        // after the second.
        assertEquals(listOf(1, 2), progress)
        assertTrue(File(temp.root, "manifests/first.json").isFile)

        // The files are gone from the server; a new Fetch finds them on disk by hash.
        File(data, "issue/a.html").delete()
        File(data, "shared/b.txt").delete()
        // A new Fetch on the same base folder still succeeds with the server's copies deleted, so
        // the hash-keyed files kept under base survive across instances.
        assertEquals(true, download(Fetch(base, File(temp.root, "tmp"), networking), "issue/manifest.json", "second"))
        assertEquals("<p>first</p>", File(temp.root, "second/a.html").readText())
        assertEquals("second file", File(temp.root, "second/img/b.txt").readText())
    }

    @Test
    fun failsOnWrongContentOrMissingFileAndResumesAPartialFile() {
        val cleanups = mutableListOf<Runnable>()
        // One queue is passed for both queue parameters. The cleanup lambda stores each scheduled
        // cleanup instead of running it, so the test decides when cleanups fire.
        val mainQueue = RunnableHandlerQueue().newQueue()
        val fetch = Fetch(File(temp.root, "base"), File(temp.root, "tmp"), networking, ExecutorPool.fsExecutor, mainQueue, mainQueue,
            { _, cleanup -> cleanups.add(cleanup) }, null)
        serve("wrong.txt", "not what the manifest says")
        writeManifest("wrong.json", file("wrong.txt", "wrong.txt", "what the manifest says"))
        // The served text does not match the manifest's hash, so the fetch fails and nothing is
        // left at the destination.
        assertEquals(false, download(fetch, "wrong.json", "wrong"))
        assertFalse(File(temp.root, "wrong/wrong.txt").exists())

        writeManifest("missing.json", file("missing.txt", "missing.txt", "anything"))
        // The server has no missing.txt, so the request fails and the fetch reports false.
        assertEquals(false, download(fetch, "missing.json", "missing"))

        // Only a range request after the partial file's five bytes gives the content the hash names;
        // the cleanups that the failed downloads scheduled fire while it runs and leave its files.
        serve("resumed.txt", "XXXXX, world")
        // The partial file is "Hello", five bytes. A full download of "XXXXX, world" would fail
        // the hash, but resuming from byte 5 appends ", world" and gives "Hello, world".
        File(temp.root, "base/PartiallyDownloadedFiles/resumed.txt").apply { parentFile!!.mkdirs() }.writeText("Hello")
        writeManifest("resumed.json", file("resumed.txt", "resumed.txt", "Hello, world"))
        // Running the stored cleanups after the fetch has started checks that they do not remove
        // files the running fetch still needs.
        assertEquals(true, download(fetch, "resumed.json", "resumed") { cleanups.forEach { it.run() } })
        assertEquals("Hello, world", File(temp.root, "resumed/resumed.txt").readText())
        // After a successful resume, the partial file is moved out or deleted from
        // PartiallyDownloadedFiles.
        assertFalse(File(temp.root, "base/PartiallyDownloadedFiles/resumed.txt").exists())
    }

    private fun serve(path: String, content: String) {
        File(data, path).apply { parentFile!!.mkdirs() }.writeText(content)
    }

    /**
     * The sha256 is computed from content, which is what the manifest promises, not necessarily
     * what the server sends; the failure and resume cases rely on that gap.
     */
    private fun file(name: String, url: String, content: String) =
        """{"name":"$name","url":"$url","sha256":"${Helpers.sha256Hash(content)}"}"""

    private fun writeManifest(path: String, vararg files: String) {
        // A manifest is a single object whose "files" array holds the entries built by file().
        serve(path, """{"files":[${files.joinToString(",")}]}""")
    }

    /**
     * Downloads the manifest at [manifestPath] into the temp folder's [destination], running [whileRunning] once it
     * has started; null if it never ends.
     */
    private fun download(fetch: Fetch, manifestPath: String, destination: String, progress: MutableList<Int> = mutableListOf(),
                         whileRunning: () -> Unit = {}): Boolean? {
        // result stays null until onComplete, which lets the idle loop tell a finished fetch from
        // a running one. onProgress keeps only completedFiles.
        var result: Boolean? = null
        val delegate = object : Download.DownloadDelegate {
            override fun onProgress(completedFiles: Int, totalFiles: Int) {
                progress.add(completedFiles)
            }

            override fun onComplete(success: Boolean) {
                result = success
            }
        }
        // The manifest is fetched from the server at manifestPath. Its copy is kept under
        // manifests/ by destination name, and the files go to the destination folder under the
        // temp root.
        fetch.startDownloadingManifest(server.baseUrl() + manifestPath, File(temp.root, "manifests/$destination.json").path,
            File(temp.root, destination).path, delegate)
        whileRunning()
        idleMainLooperUntil { result != null }
        return result
    }
}
