/*
 * Sends push notification registration bodies as UTF-8 JSON POST requests through the download
 * queue, to the registration URL from the config provider. When the provider has no config, each
 * request is parked in a list until sendDeferredRequests retries it. Building and queueing each
 * download is posted to the main looper, so registerToken returns before the request exists. A
 * response with status 200, 201 or 206 is parsed for its "token" string, and that value is
 * published on didReceivePushUserToken.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL
import java.nio.charset.Charset

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.json.JSONObject

/**
 * Sends push notification registration requests and publishes the push user token from the responses.
 */
public class NotificationRequestHandler(
    private val downloadQueue: IUrlDownloadQueue,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
) {
    /**
     * Filled by sendRequest while no URL is available and emptied by sendDeferredRequests; a
     * request that still finds no URL is added back here.
     */
    private val deferredRequests = ArrayList<Request>()

    /**
     * With one extra slot and DROP_OLDEST, tryEmit never fails: a slow collector gets only the
     * newest pending token, and with no collector the token is lost because there is no replay.
     */
    private val pushUserTokenFlow = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val didReceivePushUserToken: SharedFlow<String> = pushUserTokenFlow.asSharedFlow()

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    private val requestUrl: URL?
        get() {
            // Null when the provider has no config; otherwise whatever registrationUrl the config
            // holds.
            val config = pushNotificationConfigProvider.pushNotificationConfig ?: return null

            return config.registrationUrl
        }

    private fun parsePushUserToken(tokenData: String) {
        // Malformed JSON is logged and treated like a missing "token" field, so nothing is
        // emitted.
        val token = runCatching {
            val pushUserToken = JSONObject(tokenData)

            pushUserToken.optStringOrNull("token")
        }.getOrElse { throwable ->
            Log.warn(throwable)

            null
        }

        if (token != null) {
            pushUserTokenFlow.tryEmit(token)
        }
    }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")

        Handler(Looper.getMainLooper()).post(Runnable {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            // The body is turned into text only when the posted block runs, so changes made to the
            // JSONObject before then are sent.
            download.bytesToUpload = request.body.toString().toByteArray(Charset.forName("UTF-8"))
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, unused: Exception?) {
                    val httpStatusCode = download.httpStatusCode

                    // Any other status, for example 204, is logged as a failure and its response
                    // is not parsed.
                    if (success && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206)) {
                        Log.debug("Request sent successfully: $request")

                        // A null response body skips token parsing.
                        download.responseAsUTF8String?.let(::parsePushUserToken)
                    } else {
                        Log.debug("Sending request failed: $request")
                    }
                }
            }

            downloadQueue.queueDownload(download)
        })
    }

    private fun sendRequest(request: Request) {
        // Reads the getter once, so the null check and the queued download use the same URL.
        val requestUrl = requestUrl

        if (requestUrl != null)
        {
            queueDownload(request, requestUrl)
        }
        else
        {
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    /**
     * Sends a push notification registration request, deferring it while no registration URL is configured
     */
    public fun registerToken(body: JSONObject) {
        Log.debug("")

        sendRequest(Request(body = body))
    }

    /**
     * Sends the deferred requests again; those that still find no URL are deferred anew
     */
    public fun sendDeferredRequests() {
        Log.debug("")

        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")

            // Copying and clearing before resending lets sendRequest append re-deferred requests
            // without modifying the list being iterated, which would otherwise throw
            // ConcurrentModificationException.
            val requests = deferredRequests.toList()
            deferredRequests.clear()
            for (request in requests) {
                sendRequest(request)
            }
        }
    }

    /**
     * A single registration request
     */
    public data class Request(val body: JSONObject)
}
