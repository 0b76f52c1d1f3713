/*
 * Drives AppdataNetworkingImpl against a local BackendServer in three ways. UrlAsyncFactory
 * downloads to memory and to file, covering ETag revalidation, a resumed partial file and a 404. A
 * raw URLDownload POST reports its answer through a listener. PicassoCronetDownloader loads an
 * image, and the test checks which headers it sends. The server, its data folder and the
 * networking object are lazy, so each is created on first use inside a test.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.awaitWithMainLooper
import fi.selbenix.idleMainLooperUntil
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.networking.encodeBasicAuthorization
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.stubs.backend.BackendServer
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class NetworkingTest {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * TemporaryFolder's root exists only once the rule has run, so the data folder is created
     * lazily, inside the test, rather than at construction.
     */
    private val data by lazy { temp.newFolder("data") }
    private val server by lazy { BackendServer(0, data).apply { start() } }
    private val networking by lazy { AppdataNetworkingImpl(RuntimeEnvironment.getApplication()) }

    @After
    fun stop() = server.stop()

    @Test
    fun downloadsToMemoryWithEtagsAndResumesFileDownloads() {
        File(data, "feed.json").writeText("""{"articles":[1,2,3]}""")
        val factory = UrlAsyncFactory(networking)
        val url = URL("${server.baseUrl()}feed.json")

        val first = awaitWithMainLooper { factory.makeMemory(UrlDownloadRequest(url)) }
        assertEquals(200, first.statusCode)
        assertEquals("""{"articles":[1,2,3]}""", first.bytes.decodeToString())

        val etag = first.responseHeader("ETag")!!
        // Sending the first response's ETag back as If-None-Match for an unchanged file makes the
        // server answer 304.
        val unchanged = awaitWithMainLooper { factory.makeMemory(UrlDownloadRequest(url, mapOf("If-None-Match" to etag))) }
        assertEquals(304, unchanged.statusCode)

        val partial = File(temp.root, "feed.part").apply { writeText("""{"articles":""") }
        // The destination already holds the first 12 characters of the body. The server answers
        // 206, and the file ends up holding the whole body, so only the remainder was appended
        // after the existing bytes.
        val resumed = awaitWithMainLooper { factory.makeFile(UrlDownloadRequest(url, destinationFile = partial)) }
        assertEquals(206, resumed.statusCode)
        assertEquals("""{"articles":[1,2,3]}""", partial.readText())

        // A missing file comes back as a result with status 404 rather than as a thrown error.
        val missing = awaitWithMainLooper { factory.makeMemory(UrlDownloadRequest(URL("${server.baseUrl()}missing.json"))) }
        assertEquals(404, missing.statusCode)
    }

    @Test
    fun postsItsBodyAndHearsTheAnswer() {
        // The server's reply to the POST to register is the content of register.response.json, as
        // the assertion on answer shows.
        File(data, "register.response.json").writeText("""{"token":"t1"}""")
        var answer: String? = null
        val download = networking.urlDownloadFactory.downloadToMemory(URL("${server.baseUrl()}register")).apply {
            requestMethod = URLDownload.RequestMethod.POST
            contentType = "application/json"
            bytesToUpload = """{"device":"d1"}""".toByteArray()
            // The listener sets answer on completion whether or not the download succeeded, which
            // ends the idle wait below.
            listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    answer = download.responseAsUTF8String
                }
            }
        }
        networking.queueDownload(download)
        idleMainLooperUntil { answer != null }

        assertEquals("""{"token":"t1"}""", answer)
        // The server recorded both the uploaded bytes and the Content-Type header set on the
        // download.
        assertEquals("""{"device":"d1"}""", server.posted().single().bodyText())
        assertEquals("application/json", server.posted().single().headers["Content-Type"]?.first())
    }

    @Test
    fun imageLoadsSendTheSdkAndRequestHeaders() {
        val context = RuntimeEnvironment.getApplication()
        val downloader = PicassoCronetDownloader.create(NetworkStateProvider(context), CronetFactory.create(context, false, null))
        val request = Request.Builder().url("${server.baseUrl()}news/beacons/pixel.gif")
            .header("Authorization", encodeBasicAuthorization("reader", "secret>>?")).build()
        // This load is a GET, yet it shows up in server.posted(), so the server records every
        // request, not only POSTs.
        downloader.load(request).close()

        val headers = server.posted().single().headers
        // The downloader adds the richie-sdk-platform header itself, and the Authorization header
        // from the request reaches the server unchanged.
        assertEquals("android", headers["richie-sdk-platform"]?.first())
        assertEquals("Basic cmVhZGVyOnNlY3JldD4+Pw==", headers["Authorization"]?.first())
    }
}
