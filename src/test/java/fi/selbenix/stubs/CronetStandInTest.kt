package fi.selbenix.stubs

import fi.selbenix.stubs.backend.BackendServer
import org.chromium.net.CronetEngine
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CronetStandInTest {

    @get:Rule
    val temp = TemporaryFolder()

    private fun HttpURLConnection.text() = inputStream.use { it.readBytes().decodeToString() }

    @Test
    fun cronetApiBuildsAnEngineThatReadsBackendFilesWithEtagAndRange() {
        val data = temp.newFolder("data")
        File(data, "feeds").mkdirs()
        val body = """{"feed":"stand-in","items":[]}"""
        File(data, "feeds/latest.json").writeText(body)
        val server = BackendServer(0, data).apply { start() }
        val engine = CronetEngine.Builder(RuntimeEnvironment.getApplication())
            .setStoragePath(temp.newFolder("cache").path)
            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, 1024 * 1024L)
            .build()
        try {
            val url = URL(server.baseUrl() + "feeds/latest.json")
            val first = engine.openConnection(url) as HttpURLConnection
            assertEquals(200, first.responseCode)
            assertEquals("application/json", first.contentType)
            assertEquals(body, first.text())

            val again = engine.openConnection(url) as HttpURLConnection
            again.setRequestProperty("If-None-Match", first.getHeaderField("ETag"))
            assertEquals(304, again.responseCode)

            val tail = engine.openConnection(url) as HttpURLConnection
            tail.setRequestProperty("Range", "bytes=8-")
            assertEquals(206, tail.responseCode)
            assertEquals("bytes 8-${body.length - 1}/${body.length}", tail.getHeaderField("Content-Range"))
            assertEquals(body.substring(8), tail.text())
        } finally {
            engine.shutdown()
            server.stop()
        }
    }

    @Test
    fun backendRecordsPostsAndAnswersFromResponseFiles() {
        val data = temp.newFolder("data")
        File(data, "events.response.json").writeText("""{"accepted":1}""")
        val server = BackendServer(0, data).apply { start() }
        try {
            fun post(path: String) = (URL(server.baseUrl() + path).openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                doOutput = true
                outputStream.use { it.write("""{"event":"open"}""".toByteArray()) }
                text()
            }
            assertEquals("""{"accepted":1}""", post("events"))
            assertEquals("{}", post("other"))
            assertEquals(404, (URL(server.baseUrl() + "missing.json").openConnection() as HttpURLConnection).responseCode)
            val posted = server.posted()
            assertEquals(listOf("/events", "/other"), posted.map { it.path })
            assertEquals("""{"event":"open"}""", posted[0].bodyText())
        } finally {
            server.stop()
        }
    }
}
