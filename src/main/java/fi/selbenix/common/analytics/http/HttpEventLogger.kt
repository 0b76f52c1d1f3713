package fi.selbenix.common.analytics.http

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import java.util.UUID

/**
 * Posts each event at once as one JSON object to the configured URL, through [urlDownloadQueue]:
 * `{"name", "attributes", "external_attributes", "session_id", "signed_in"}`. Without a URL in
 * [appConfiguration] events are dropped. The shared state storage and the external value provider
 * are taken as the callers pass them; nothing in the sources shows what the logger reads from them.
 */
class HttpEventLogger(
    private val appConfiguration: HttpAnalyticsConfiguration,
    private val urlDownloadQueue: IUrlDownloadQueue,
    private val appUserAgent: String,
    sharedStateStorage: SharedStateStorage,
    externalValueProvider: ExternalValueProviderImpl,
) : LibraryEventLogger {

    @Volatile
    private var sessionId: String? = null

    @Volatile
    private var isSignedIn = false

    @Volatile
    private var externalAttributes: Map<String, Any?> = emptyMap()

    override fun onCreate(context: Context) {
        // no-op
    }

    override fun startSession() {
        sessionId = UUID.randomUUID().toString()
    }

    override fun resumeSession() {
        // The current session goes on.
    }

    override fun endSession() {
        // Events are sent as they come, so nothing is left to send.
    }

    override fun setSignedIn(isSignedIn: Boolean) {
        this.isSignedIn = isSignedIn
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any?>) {
        this.externalAttributes += externalAttributes
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        externalAttributes -= externalAttribute
    }

    override fun onEvent(event: Event) {
        val url = appConfiguration.url ?: return
        val body = AnalyticsJsonWrapper(
            mapOf(
                "name" to event.name,
                "attributes" to event.attributes,
                "external_attributes" to externalAttributes,
                "session_id" to sessionId,
                "signed_in" to isSignedIn,
            )
        ).toString()
        val download = urlDownloadQueue.urlDownloadFactory.downloadToMemory(url).apply {
            requestMethod = URLDownload.RequestMethod.POST
            contentType = "application/json"
            bytesToUpload = body.toByteArray(Charsets.UTF_8)
            setRequestHeader("User-Agent", appUserAgent)
            listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    if (!success || download.httpStatusCode !in 200..299) {
                        Log.warn("Posting analytics event ${event.name} failed: ${download.httpStatusCode} $exception")
                    }
                }
            }
        }
        urlDownloadQueue.queueDownload(download)
    }
}
