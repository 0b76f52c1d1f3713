/*
 * Exercises HttpEventLogger in two ways. The first test decodes a configuration from JSON, queues
 * the event on a real URLDownloadQueue, and inspects the request that a local BackendServer
 * records. The second test swaps in a queue that only collects downloads, to show that a null url
 * sends nothing. The logger helper builds both loggers the same way: a fixed user agent, a fresh
 * SharedStateStorage and the default ExternalValueProviderImpl.
 */
package fi.selbenix.common.analytics

import fi.selbenix.idleMainLooperUntil
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.UrlDownloadFactory
import fi.selbenix.stubs.backend.BackendServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpEventLoggerTest {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * The "test-agent" passed here is the value the first test expects in the posted request's
     * User-Agent header.
     */
    private fun logger(configuration: HttpAnalyticsConfiguration, queue: IUrlDownloadQueue) =
        HttpEventLogger(
            appConfiguration = configuration,
            urlDownloadQueue = queue,
            appUserAgent = "test-agent",
            sharedStateStorage = SharedStateStorage(),
            externalValueProvider = ExternalValueProviderImpl,
        )

    @Test
    fun eventIsPostedAsJsonToTheConfiguredUrl() {
        val server = BackendServer(0, temp.root).apply { start() }
        try {
            val context = RuntimeEnvironment.getApplication()
            // The url is baseUrl() followed by "events", and the request is later expected at path
            // /events, so baseUrl() ends with a slash. The "external" object decodes into per-key
            // maps, which the next assertion reads under "userreport".
            val configuration = JsonSerialization.default.decodeFromString(
                HttpAnalyticsConfiguration.serializer(),
                """{"url": "${server.baseUrl()}events", "external": {"userreport": {"media_id": "m"}}}""",
            )
            assertEquals(mapOf("media_id" to "m"), configuration.external?.get("userreport"))
            logger(configuration, URLDownloadQueue("Event logger queue", context)).apply {
                // The logger is created with the context and a session is started before any
                // attributes or events are given to it; the test keeps this order.
                onCreate(context)
                startSession()
                addExternalAttributes(mapOf("CCPAOptOut" to false))
                // One attribute is a string and one is an int. The body checks below read "Count"
                // with getInt, so the number stays a JSON number rather than text.
                onEvent(Event.create("Article: page view").withAttribute("Section", "news").withAttribute("Count", 2))
            }

            // The download runs off the test thread, so the test polls the server instead of
            // asserting straight away.
            idleMainLooperUntil { server.posted().isNotEmpty() }

            // single() fails if the server saw zero requests or more than one, so the one event
            // must produce exactly one POST.
            val request = server.posted().single()
            assertEquals("POST" to "/events", request.method to request.path)
            assertEquals(listOf("test-agent"), request.headers["User-Agent"])
            // The JSON body holds the event name, its attributes, and under "external_attributes"
            // the values given to addExternalAttributes.
            val body = JSONObject(request.bodyText())
            assertEquals("Article: page view", body.getString("name"))
            assertEquals("news", body.getJSONObject("attributes").getString("Section"))
            assertEquals(2, body.getJSONObject("attributes").getInt("Count"))
            assertEquals(false, body.getJSONObject("external_attributes").getBoolean("CCPAOptOut"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun withoutUrlNothingIsQueued() {
        val queued = mutableListOf<URLDownload>()
        // This queue only collects what it is given, so any download the logger tried to send
        // would show up in the list.
        val queue = object : IUrlDownloadQueue {
            override val urlDownloadFactory = UrlDownloadFactory()
            override fun queueDownload(download: URLDownload) {
                queued.add(download)
            }
        }
        // Here onEvent is called without onCreate or startSession; with url null nothing reaches
        // queueDownload.
        logger(HttpAnalyticsConfiguration(url = null, external = null), queue).onEvent(Event.create("Did Launch"))
        assertTrue(queued.isEmpty())
    }
}
